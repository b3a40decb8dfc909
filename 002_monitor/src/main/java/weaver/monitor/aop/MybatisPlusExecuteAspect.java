/*
 * Around advice with the same Linux-only recovery as JdbcExecuteAspect: a corrupted-file message
 * restores the zipped db backup if present and restarts the platform, either of two bracketed
 * error codes in the message or its cause restarts it directly, and all other failures are
 * rethrown. Unlike there, the recovery steps are not wrapped, so an exception thrown while
 * unzipping replaces the original error. resartMonitor launches restart.sh detached, first writing
 * one that pauses five seconds between stop and start if none exists.
 */
package weaver.monitor.aop;

import cn.hutool.core.util.ZipUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.FileUtil;

/**
 * 用于处理一些异常容错操作
 */
public class MybatisPlusExecuteAspect {

    protected static Logger logger = Logger.getLogger(MybatisPlusExecuteAspect.class);

    /**
     * dao层方法切点
     */
    public void jdbcPointcut() {

    }

    // 环绕通知
    public Object dbExceptionProcess(ProceedingJoinPoint pjp) throws Throwable {

        String methodName = pjp.getSignature().getName();
        Object[] args = pjp.getArgs();
        ObjectMapper objectMapper = new ObjectMapper();
        Object obj = new Object();

        try {
            obj = pjp.proceed();
        } catch (Throwable throwable) {
            // Off Linux the sh-based restart cannot run, so the error passes straight through.
            if (!SystemUtils.IS_OS_LINUX) {
                throw throwable;
            }

            // Null messages become empty strings so contains cannot fail; the corruption text is
            // searched only in the top-level message, the error codes in the message and its
            // cause.
            String t = throwable.getMessage() == null ? "" : throwable.getMessage();
            String cause = throwable.getCause() == null ? "" : (throwable.getCause().getMessage() == null ? "" : throwable.getCause().getMessage());

            if (t.contains("File corrupted while reading record") ) {
                logger.info("\u6570\u636e\u5e93\u6587\u4ef6\u635f\u574f!!");
                // The backup path is <monitor path>/db/bak/monitordb.mv.bak.zip, unpacked into
                // <monitor path>/db before the restart.
                File dbBakPath = new File(RuntimeUtil.getMonitorPath() + File.separator + "db" + File.separator + "bak" + File.separator + "monitordb.mv.bak.zip");
                // 如果备份数据库文件存在就使用备份数据库文件
                if (dbBakPath.exists()) {
                    logger.info("\u6570\u636e\u5e93\u6587\u4ef6\u635f\u574f,\u5907\u4efd\u6587\u4ef6\u5b58\u5728\uff0c\u51c6\u5907\u8fd8\u539f\u4fee\u590d...");
                    // 还原数据库文件
                    ZipUtil.unzip(dbBakPath.getAbsolutePath(), new File(RuntimeUtil.getMonitorPath(), "db").getAbsolutePath());
                    // 重启运维平台
                    resartMonitor();
                } else {
                    // 重启运维平台
                    logger.info("\u6570\u636e\u5e93\u6587\u4ef6\u635f\u574f,\u65e0\u5907\u4efd\u6587\u4ef6,\u91cd\u542f\u8fd0\u7ef4\u5e73\u53f0\u4fee\u590d...");
                    resartMonitor();
                }
            } else if (t.contains("[50000-214]") || cause.contains("[50000-214]") || t.contains("[90098-214]")  || cause.contains("[90098-214]")){
                logger.info("\u6570\u636e\u5e93\u6587\u4ef6\u5927\u5c0f\u6539\u53d8,\u51c6\u5907\u91cd\u542f\u4fee\u590d...");
                // 重启运维平台
                resartMonitor();
            } else {
                throw throwable;
            }
            // Recovery has been started; the original error still reaches a caller that expects a result.
            if (((MethodSignature) pjp.getSignature()).getReturnType() != void.class) {
                throw throwable;
            }
        }
        // After a recovery this is reached only by a void call, which returns nothing.
        return obj;
    }

    /**
     * Any exception is printed and swallowed, so the caller continues as if the restart had begun.
     */
    public static void resartMonitor() {
        try {
            // 判断是否存在脚本，不存在的话创建之
            String restartFile = RuntimeUtil.getMonitorPath() + File.separator + "restart.sh";
            File file = new File(restartFile);
            // An existing restart.sh is reused unchanged; JdbcExecuteAspect writes the same path
            // without the sleep line, so whichever aspect writes first decides whether the pause
            // happens.
            if (!file.exists()) {
                List<String> lines = new ArrayList<String>();
                lines.add("cd \"$( dirname \"${BASH_SOURCE[0]}\" )\"");
                lines.add("./stop.sh");
                lines.add("sleep 5");
                lines.add("./start.sh");
                FileUtil.writeToFile(restartFile, lines);
                FileUtil.power(new File(restartFile));
            }

            ProcessBuilder httpdBuilder = new ProcessBuilder();
            httpdBuilder.directory(new File(RuntimeUtil.getMonitorPath() + File.separator));
            httpdBuilder.redirectErrorStream(true);

            List<String> command = new ArrayList<String>();

            command.add("sh");
            command.add("-c");
            // restartFile follows the command string and so becomes $0; nohup with the trailing &
            // detaches the script and sends its output to /dev/null, so the read loop ends once
            // the outer sh exits.
            command.add("nohup sh \"$0\" > /dev/null 2>&1 &");
            command.add(restartFile);
            httpdBuilder.command(command);

            Process p = httpdBuilder.start();

            // Closing standard input gives the child end-of-file at once.
            p.getOutputStream().close();
            // Reads the child's standard output, merged with standard error, until it closes.
            try (InputStream input = p.getInputStream();
                 BufferedReader br = new BufferedReader(new InputStreamReader(input))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    logger.info("\u91cd\u542f\u8fd0\u7ef4\u5e73\u53f0\uff1a===>" + line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
