/*
 * Makes the monitor process stop cleanly and then exit the JVM. At startup it may first rewrite
 * the platform's stop script. On Windows it registers shutDownMonitor as a JVM shutdown hook.
 * Elsewhere a thread checks every second for a file named MT_ plus this process id in the monitor
 * directory and calls shutDownMonitor when the file appears. shutDownMonitor closes the data
 * source, waits up to about 40 seconds for connections to fail, then calls exit, which deletes the
 * marker file and ends the process.
 */
package weaver.monitor.core;

import cn.hutool.core.io.FileUtil;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Component;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.contents.XcStopMonitorScriptGenerator;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

@Component("SafeShutDown")
public class SafeShutDown {

    /**
     * Looked up once when the class loads, so the context holder must already hold a JdbcTemplate
     * by then.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @PostConstruct
    public void init() {

        createNewScript();
        if (SystemUtils.IS_OS_WINDOWS) {
            //监听应用程序的关闭操作
            Runtime.getRuntime().addShutdownHook(new Thread(SafeShutDown::shutDownMonitor));
        } else {
            // A non-daemon thread that loops with no end condition; only System.exit stops it.
            new Thread(() -> {
                Thread.currentThread().setName("watch-stop");
                while (true) {
                    try {
                        Thread.sleep(1000);

                        String name = ManagementFactory.getRuntimeMXBean().getName();
                        String[] split = name.split("@");
                        // The runtime MXBean name has the form pid@host, so for 12345@host the
                        // marker file is MT_12345.
                        String pid = split[0];
                        File stopTmpFile = new File(RuntimeUtil.getMonitorPath(), "MT_" + pid);
                        if (stopTmpFile.exists()) {
                            shutDownMonitor();
                        } else {
                            // While no stop file exists for this pid, only this pid's MT_ file
                            // is deleted each second.
                            clearPidFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @PreDestroy
    public static void shutDownMonitor() {

        // On MySQL the process exits at once, since exit ends the JVM, and nothing below runs.
        if (JdbcTemplateUtil.DataBaseName.isMysql()) {
            System.out.println("运维平台已安全停止");
            exit();
        }

        // 关闭数据源
        try {
            Object bean = SpringContextUtil.getBean("dataSource");
            if (bean instanceof BasicDataSource) {
                BasicDataSource basicDataSource = (BasicDataSource) bean;
                basicDataSource.close();
            } else if (bean instanceof DruidDataSource) {
                DruidDataSource druidDataSource = (DruidDataSource) bean;
                druidDataSource.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checks every 2 seconds for up to 20 rounds, about 40 seconds. It exits as soon as a
        // connection comes back closed or cannot be obtained, and exits anyway after the last
        // round.
        new Thread(() -> {
            Thread.currentThread().setName("SHUTDOWN-MONITOR");

            // 每2秒检测一次连接，连接已关闭或不可用时退出
            for (int i = 0; i < 20; i++) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Try-with-resources closes the probe connection whenever one is obtained.
                try (Connection connection = jdbcTemplate.getDataSource().getConnection()) {
                    if (connection.isClosed()) {
                        exit();
                    }
                } catch (SQLException e) {
                    exit();
                }
            }
            exit();

        }).start();
    }

    /**
     * Deletes only this process's MT_ file. It is called every second by the watcher thread and
     * once more from exit.
     */
    public static void clearPidFile() {
        File monitorDir = new File(RuntimeUtil.getMonitorPath());
        File[] files = monitorDir.listFiles();
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        for (File file : files) {
            if (file.getName().equals("MT_" + pid)) {
                file.delete();
            }
        }
    }

    /**
     * Acts only on the XC platform, and only when the stop script exists and either lacks MT_$pids
     * or contains PID=$!. The script is then moved to a _bak copy, overwritten with the TongWeb or
     * Apusic content, and passed to power. When neither isTongWeb nor isAasV10 holds, the script
     * is left as it is.
     */
    public static void createNewScript() {
        if (PlatformConfigHelper.isXC()) {
            File stopFile = new File(PlatformConfigHelper.getMonitorScriptPath("stop"));
            if (stopFile.exists()) {
                List<String> stopLines = FileUtil.readLines(stopFile, "utf-8");
                if (
                        stopLines.stream().noneMatch(e -> e.contains("MT_$pids")) ||
                                stopLines.stream().anyMatch(e -> e.contains("PID=$!"))) {

                    if (PlatformConfigHelper.isTongWeb()) {

                        File stopFileBak = new File(PlatformConfigHelper.getMonitorScriptPath("stop") + "_bak");
                        // Passing true to move lets it overwrite a _bak copy left by an earlier
                        // run.
                        FileUtil.move(stopFile, stopFileBak, true);

                        FileUtil.writeString(
                                XcStopMonitorScriptGenerator.TONGWEB.getScriptContent(),
                                stopFile.getAbsolutePath(),
                                "utf-8"
                        );
                        weaver.monitor.util.FileUtil.power(stopFile);

                    } else if (PlatformConfigHelper.isAasV10()) {
                        File stopFileBak = new File(PlatformConfigHelper.getMonitorScriptPath("stop") + "_bak");
                        FileUtil.move(stopFile, stopFileBak, true);

                        FileUtil.writeString(
                                XcStopMonitorScriptGenerator.APUSIC.getScriptContent(),
                                stopFile.getAbsolutePath(),
                                "utf-8"
                        );
                        weaver.monitor.util.FileUtil.power(stopFile);
                    }
                }
            }

        }
    }

    /**
     * Deletes this process's MT_ file, prints the stop message, closes both standard streams and
     * ends the JVM with status 0.
     */
    private static void exit() {
        clearPidFile();
        System.out.println("运维平台已安全停止");
        System.out.close();
        System.err.close();
        System.exit(0);
    }
}
