/*
 * Runs operating-system commands as child processes for the monitor and turns their output into
 * strings, booleans or PIDs. The Linux paths build a ProcessBuilder or a /bin/sh -c call, and some
 * of them first chmod a .sh script and swap sh for bash; they hand the process to
 * WatchProcessThread with a timeout and mark, then read its output line by line. The scroll
 * variants also push the lines before a result separator to web pages through SendWsProcessor and
 * write log files chosen by mark. The Windows paths wrap commands in cmd /c or PowerShell, and
 * PIDs of hidden children go into a shared concurrent set that a JVM shutdown hook kills with
 * taskkill. Remote file operations build ansible ad-hoc commands, run them through the Linux path
 * and parse the JSON result for one host; a single lazily created instance is shared through
 * getInstance.
 */
package weaver.monitor.util;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rsa.Charsets;
import weaver.monitor.rule.common.process.WatchProcessThread;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * shell 命令工具类
 */
public class UtilShell {

    /**
     * Fixed pool of ten threads obtained from ExecutorFactory under the name
     * arthasSocketThreadPool, created when the class is initialised.
     */
    private static final Executor resourceCenterSocketThreadPool = ExecutorFactory.getFixedThreadPool("arthasSocketThreadPool", 10);

    /**
     * Windows平台子进程PID注册表（用于进程追踪和清理）。
     */
    private static final Set<Long> WINDOWS_CHILD_PIDS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static volatile boolean isShuttingDown = false;

    /**
     * 执行脚本
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset 未使用，固定使用utf-8
     * @return
     */
    public String executeScript(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        // Chooses the runner from the OS the JVM reports: Windows runs cmds unchanged through
        // doWindowsCmd, and Linux goes through doLinuxShell with its chmod and sh-to-bash
        // handling. On any other OS nothing runs and null is returned.
        if (SystemUtils.IS_OS_WINDOWS) {
            return doWindowsCmd(cmds, director, lineSeparator, overTime, mark, "utf-8");
        } else if (SystemUtils.IS_OS_LINUX) {
            return doLinuxShell(cmds, director, lineSeparator, overTime, mark, "utf-8");
        }
        return null;
    }


    /**
     * 执行脚本
     *
     * @param shell
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @return
     */
    public String executeScript(String shell, File director, String lineSeparator, long overTime, String mark) {
        // The whole string becomes the single program element, so it is not split on spaces: "ls
        // -l" would be started as a program literally named "ls -l", not as ls with the -l
        // argument.
        List<String> cmds = new ArrayList<>();
        cmds.add(shell);
        return executeScript(cmds, director, lineSeparator, overTime, mark, "utf-8");
    }


  
    /**
     * 执行Linux的shell命令
     *
     * @param cmds:      shell命令
     * @param overTime:  超时时间，毫秒
     * @param charset:   字符编码
     * @return: 执行结果
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        // Passes resultErr as true, so stderr is merged into the returned text.
        return doLinuxShell(cmds, director, lineSeparator, overTime, mark, charset, true);
    }

   /**
     * 执行linux命令
     *
     * @param cmds
     * @param director
     * @param overTime
     * @param mark
     * @param resultErr 是否将错误输出合并到结果中
     * @return
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, boolean resultErr) {
        StringBuilder sb = new StringBuilder();
        // 修复sh脚本执行权限
        try {
            // When the first element is an existing .sh file, it is made executable by a separate
            // chmod run through doLinuxShellScrollByStrings, which has a 30-minute limit and an
            // empty mark. Any failure here is only printed, and the main command still runs.
            if (cmds.size() > 0 && cmds.get(0).endsWith(".sh")) {
                File scriptFile = new File(cmds.get(0));
                if (scriptFile.exists()) {
                    String command = "chmod -R 755 " + scriptFile.getAbsolutePath();
                    getInstance().doLinuxShellScrollByStrings(command, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 修复ArrayList中无内容元素导致sh执行脚本出错
        if (cmds instanceof ArrayList) {
            // Blank elements are removed from the caller's own list, so the caller sees the
            // change. Only ArrayList is filtered, because removeIf on a fixed-size or immutable
            // list throws. Every element must be non-null, since trim is called on each one.
            cmds.removeIf(s -> StringUtil.isEmpty(s.trim()));
        }
        //解决sh与bash脚本兼容性问题
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
            // After the swap, the script is the second element, so the chmod step from above is
            // repeated for the second element.
            try {
                if (cmds.size() > 1 && cmds.get(1).endsWith(".sh")) {
                    File scriptFile = new File(cmds.get(1));
                    if (scriptFile.exists()) {
                        String command = "chmod -R 755 " + scriptFile.getAbsolutePath();
                        getInstance().doLinuxShellScrollByStrings(command, null, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br =null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }

            // When resultErr is false, stderr stays in its own pipe and is not part of the
            // returned text.
            builder.redirectErrorStream(resultErr);
            p = builder.start();
            // 超时监控
            WatchProcessThread.watch(p, overTime, mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = br.readLine()) != null) {
                // mark must be non-null here. Lines are kept out of the log for "psMode" and any
                // mark containing "ps_ef", but they are still collected below.
                if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                    logger.info("doLinuxShell:{}", line);
                }
                // Every line is followed by lineSeparator, so the result ends with one. For
                // example, the lines "a" and "b" with "\n" give "a\nb\n".
                sb.append(line).append(lineSeparator);
            }
            // The exit code is only logged. The collected output is returned whether the command
            // succeeded or failed.
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
            }
            logger.debug("{} 执行linuxShell success ", sb.toString());
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            // On an exception the caller gets the exception message instead of output, not null,
            // so an error string and real output cannot be told apart by type.
            return e.getMessage();
        } finally {
            IOUtils.closeQuietly(br, inputStreamReader);
            try {
                if (p != null) {
                    // destroy also runs after a normal exit. It matters when an exception left the
                    // child still running.
                    p.destroy();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * 使用java命令函数执行linux命令
     * @param cmd 执行命令
     * @param mark 标识 暂时未使用
     * @return 命令执行结果
     */
    public String doLinuxShell_java(String cmd, String mark) {
        Runtime run = Runtime.getRuntime();
        Process process = null;
        StringBuffer succResult = null;// 执行成功时结果集
        StringBuffer failResult = null;// 执行失败时结果集
        String line = "";// 读入缓存
        InputStream succ = null;// 执行成功时输出流
        InputStream fail = null;// 执行失败时输出流
        // 结果中应包含系统中换行符
        String sp = System.getProperty("line.separator");

        try {
            // The command goes through /bin/sh -c, so pipes, redirection and variables inside cmd
            // are read by the shell.
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = run.exec(cmds);
            succ = process.getInputStream();
            fail = process.getErrorStream();
            line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();

            // 读取执行失败的
            Thread failReader = appendLinesInBackground(fail, failResult, sp);
            // 读取执行成功的脚本输出
            BufferedReader succBufferedReader = new BufferedReader(
                    new InputStreamReader(succ));
            while ((line = succBufferedReader.readLine()) != null) {
                succResult.append(line).append(sp);
            }
            try {
                // The join comes before waitFor and before failResult is read below, so the stderr
                // text is complete when it is concatenated.
                failReader.join();
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (succ != null) {
                    succ.close();
                }
                if (fail != null) {
                    fail.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
        // If exec itself threw, both buffers are still null and the result is an empty string.
        // Otherwise stdout comes first and stderr is appended after it, not interleaved by time.
        String result = "";
        if (succResult != null) {

            result += succResult.toString();
        }
        if (failResult != null) {

            result += failResult.toString();
        }
        // 去掉结果末尾多出的换行符
        if (result.endsWith(sp)) {
            result = result.substring(0, result.lastIndexOf(sp));
        }
        // 去掉堡垒机追加的提示信息
        result = result.replace("Authorized users only. All activities may be monitored and reported.", "");
        return result;
    }

    /**
     * 执行linux命令，并将输出推送到页面
     *
     * @param targetPage
     * @return
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage) {
        // Like the resultErr overload, but it does not run the chmod step, and it returns null
        // instead of a message on an exception.
        StringBuilder sb = new StringBuilder();
        // 修复ArrayList中无内容元素导致sh执行脚本出错
        if (cmds instanceof ArrayList) {
            cmds.removeIf(s -> StringUtil.isEmpty(s.trim()));
        }
        //解决sh与bash脚本兼容性问题
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        Process p = null;
        InputStreamReader inputStreamReader =null;
        BufferedReader br =null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }

            builder.redirectErrorStream(true);
            p = builder.start();
            // 超时监控
            WatchProcessThread.watch(p, overTime, mark);

            // The joined command is logged once before reading, under the same mark rule as the
            // per-line logging.
            if (!mark.equals("psMode") && !mark.contains("ps_ef")) {
                logger.info("doLinuxShell cmds:{}", String.join(" ", cmds));
            }
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                    logger.info("doLinuxShell:{}", line);
                }
                String result = line;
                // Each line is pushed to targetPage under the "arthasInfo" type as soon as it is
                // read, so the page sees progress before the process ends. The same line is also
                // kept for the return value.
                SendWsProcessor.getInstance().sendWebsocket(targetPage, "arthasInfo", result);
                sb.append(line).append(lineSeparator);
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            return null;
        } finally {
            IOUtils.closeQuietly(br, inputStreamReader);
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * 执行linux命令
     *
     * @param cmds
     * @param director
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     *
     * @return
     */
    public String doLinuxShellScroll(List<String> cmds, File director, long overTime, String mark, String charset, String targetPage, String dataType) {
        // Fills in ScriptConstant.SCRIPT_RESULT_SEPARATOR as the result marker and the platform
        // line separator for result lines.
        return doLinuxShellScroll(cmds, director, overTime, mark, charset, targetPage, dataType, ScriptConstant.SCRIPT_RESULT_SEPARATOR, System.lineSeparator());
    }

   /**
     * 使用java执行linux命令
     *
     * @param command
     * @param overTime
     * @param mark
     * @param charset
     * */
    public static String doLinuxShellByJava(String command, long overTime, String mark, String charset) {
        // The unset statements are prefixed to the command, so the child shell does not inherit
        // those variables from this JVM. The 955 check comes first, so when both checks are true
        // only its longer prefix is used.
        if (PlatformConfigHelper.isServicesBes955()) {
            command = "unset BES_BASE;unset BES_ROOT;unset JAVA_OPTS;unset LD_LIBRARY_PATH;" + command;
        } else if (PlatformConfigHelper.isServicesBes()) {
            command = "unset LD_LIBRARY_PATH;" + command;
        }
        Runtime run = Runtime.getRuntime();
        Process process = null;
        StringBuffer succResult = null;// 执行成功时结果集
        StringBuffer failResult = null;// 执行失败时结果集
        String line = "";// 读入缓存
        InputStream succ = null;// 执行成功时输出流
        InputStream fail = null;// 执行失败时输出流

        // 阻塞读取输入流
        try {
            // The command is parsed by /bin/sh -c, the same as in doLinuxShell_java.
            String[] cmds = {"/bin/sh", "-c", command};
            process = run.exec(cmds);
            succ = process.getInputStream();
            fail = process.getErrorStream();
            line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();

            // 读取执行失败的
            Thread failReader = appendLinesInBackground(fail, failResult, "");
            // 读取执行成功的脚本输出
            BufferedReader succBufferedReader = new BufferedReader(
                    new InputStreamReader(succ));
            while ((line = succBufferedReader.readLine()) != null) {
                // stdout lines are also joined without separators, so "a" and "b" become "ab", and
                // the whole result is a single line.
                succResult.append(line);
            }
            try {
                failReader.join();
                process.waitFor();
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + command);
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (succ != null) {
                    succ.close();
                }
                if (fail != null) {
                    fail.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
        String result = "";
        if (succResult != null) {

            result += succResult.toString();
        }
        if (failResult != null) {

            result += failResult.toString();
        }

        // nohup 启动命令只保留结果中 {} 内的内容
        if (command.contains("source /etc/profile;nohup")) {
            Matcher m = Pattern.compile("\\{(.*)\\}").matcher(result);
            if (m.find()) {
                String group = m.group(1);
                result = "{" + group.trim() + "}";
            }
        }
        return result;
    }

    /**
     * Same as doLinuxShellByJava without the environment prefix. stdout lines end in "\n", while
     * stderr lines are appended without any separator.
     */
    public static String doLinuxShellAddNByJava(String cmd, long overTime, String mark, String charset) {

        Runtime run = Runtime.getRuntime();
        Process process = null;
        StringBuffer succResult = null;// 执行成功时结果集
        StringBuffer failResult = null;// 执行失败时结果集
        String line = "";// 读入缓存
        InputStream succ = null;// 执行成功时输出流
        InputStream fail = null;// 执行失败时输出流

        // 阻塞读取输入流
        try {
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = run.exec(cmds);
            succ = process.getInputStream();
            fail = process.getErrorStream();
            line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();

            // 读取执行失败的
            Thread failReader = appendLinesInBackground(fail, failResult, "");
            // 读取执行成功的脚本输出
            BufferedReader succBufferedReader = new BufferedReader(
                    new InputStreamReader(succ));
            while ((line = succBufferedReader.readLine()) != null) {
                succResult.append(line).append("\n");
            }
            try {
                failReader.join();
                process.waitFor();
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + cmd);
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (succ != null) {
                    succ.close();
                }
                if (fail != null) {
                    fail.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
        String result = "";
        if (succResult != null) {

            result += succResult.toString();
        }
        if (failResult != null) {

            result += failResult.toString();
        }

        // nohup 启动命令只保留结果中 {} 内的内容
        if (cmd.contains("source /etc/profile;nohup")) {
            // Here the output contains newlines, and "." does not match them, so the match stays
            // within one line. It is the first line holding a "{" and a later "}", taken greedily
            // from the first "{" to the last "}" on that line.
            Matcher m = Pattern.compile("\\{(.*)\\}").matcher(result);
            if (m.find()) {
                String group = m.group(1);
                result = "{" + group.trim() + "}";
            }
        }
        return result;
    }


    /**
     * 执行linux命令
     *
     * @param cmds
     * @param director
     * @param overTime
     * @param charset
     * @return
     */
    public String doLinuxShellScroll(List<String> cmds, File director, long overTime, String mark, String charset, String targetPage, String dataType, String resultSeparator, String lineSeparator) {
        // A null mark or targetPage becomes an empty string, so the contains, equals and split
        // calls below cannot throw on null.
        if (mark == null) {
            mark = "";
        }
        if (targetPage == null) {
            targetPage = "";
        }
        //解决sh与bash脚本兼容性问题
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        StringBuilder sb = new StringBuilder();
        // Collects every nonblank line, before and after the separator, for marks containing
        // "ps1". It is written to a separate log after the loop.
        StringBuilder needLog = new StringBuilder();//记录ps1脚本的日志
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;

        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }

            builder.redirectErrorStream(true);
            p = builder.start();
            // 超时监控
            WatchProcessThread.watch(p, overTime, mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            boolean startResult = false; //是否开始记录结果信息
            while ((line = br.readLine()) != null) {
                logger.debug("执行linuxShell结果 doLinuxShell:{}", line);
                // 跳过空行
                if (StringUtils.isEmpty(line.trim())) {
                    // Blank lines are dropped completely: they are not returned, logged to a file
                    // or pushed.
                    continue;
                }
                //如果结果没有开始，找到开始结果的行
                if (StringUtils.isNotEmpty(resultSeparator) && line.trim().contains(resultSeparator)) {
                    startResult = true;
                    continue;
                }
                //ansible任务日志记录完整
                if (!startResult && (mark.contains("ansible-") || mark.equals("weaver-im"))) {
                    sb.append(line).append(System.lineSeparator());
                }

                if (mark.contains("ps1")) {
                    needLog.append(line).append(System.lineSeparator());
                }

                // 结果分隔符之后的行记录为结果，之前的行推送到页面
                if (startResult) {
                    sb.append(line).append(lineSeparator);
                    continue;
                } else if (mark.equals("e10-front")) {
                    continue;
                }
                // targetPage may name several pages separated by commas, and each page receives
                // the line as a "msg" with status UNKNOWN.
                String[] split = targetPage.split(",");
                if (split == null || split.length == 0) {
                    continue;
                }
                for (String s : split) {
                    SendWsProcessor.getInstance().sendWebsocketHavePage(s, "msg", WebsocetRsStatus.UNKNOWN, line );
                }
            }

            // ansible任务将结果写入工作目录下以mark命名的文件
            if (mark.contains("ansible-")) {
                // director must be non-null for "ansible-" marks, because its path is used to
                // place the file named after mark.
                String path = director.getPath() + File.separator + mark;
                File file = new File(path);
                weaver.monitor.rsa.FileUtils.writeStringToFile(file, sb.toString(), Charsets.UTF_8);
            }
            if (mark.contains("ps1")) {
                // 输出windows日志文件
                File file = new File(mark + ".log");
                weaver.monitor.rsa.FileUtils.writeStringToFile(file, needLog.toString(), Charsets.UTF_8);
            }
            // 将结果写入download目录下的日志文件
            if (StringUtil.hasText(mark)) {
                String installLog = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + mark;
                File ansiblefile = new File(installLog);
                if (!ansiblefile.getParentFile().exists()) {
                    ansiblefile.getParentFile().mkdirs();
                    ansiblefile.createNewFile();
                }
                weaver.monitor.rsa.FileUtils.writeStringToFile(ansiblefile, sb.toString(), Charsets.UTF_8);
            }
            // waitFor comes after the file writes. The exit code is only logged, and sb is
            // returned either way.
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            // On an exception, the text collected up to that point is returned instead of null.
            return sb.toString();
        } finally {
            IOUtils.closeQuietly(br, inputStreamReader);
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * 执行linux命令
     *
     * @param shellPath
     * @param director
     * @param overTime
     * @param targetPage
     * @return
     */
    public String doLinuxShellScroll(String shellPath, File director, long overTime, String mark, String targetPage, String dataType) {
        List<String> cmds = new ArrayList<>();
        // "sh" is swapped for "bash" by the callee. Charset is fixed to utf-8.
        cmds.add("sh");
        cmds.add(shellPath);
        return doLinuxShellScroll(cmds, director, overTime, mark, "utf-8", targetPage, dataType);
    }

    /**
     * 执行命令
     *
     * @param shellPath
     * @param overTime
     * @param mark
     * @return
     */
    public String doLinuxShellScrollByJava(String shellPath, long overTime, String mark) {
        // The path string is run through /bin/sh -c by doLinuxShellByJava, so it may hold
        // arguments and shell syntax.
        return doLinuxShellByJava(shellPath, overTime, mark, "utf-8");
    }

    /**
     * 执行linux命令
     *
     * @param shellPath
     * @param director
     * @param targetPage
     * @return
     */
    public String doLinuxShellScrollByStrings(String shellPath, File director, String targetPage) {
        List<String> cmds = new ArrayList<>();
        // The string is split on whitespace with no quote handling. For example, "chmod -R 755
        // /opt/a b.sh" becomes five elements, and "/opt/a" and "b.sh" become separate arguments.
        String[] split = shellPath.split("\\s+");
        for (String s : split) {
            cmds.add(s);
        }
        // Fixed 1800000 ms limit, which is 30 minutes. Because mark is empty, none of the
        // mark-driven log files are written.
        return doLinuxShellScroll(cmds, director, 1800000, "", "utf-8", targetPage, null);
    }

    /**
     * 执行linux命令
     *
     * @param shellPath
     * @param director
     * @param targetPage
     * @return
     */
    public String doLinuxShellScrollByStrings(String shellPath, File director, String targetPage, String resultSeparator, String lineSeparator, String mark) {
        List<String> cmds = new ArrayList<>();
        String[] split = shellPath.split("\\s+");
        for (String s : split) {
            cmds.add(s);
        }
        // Unlike the shorter overload, this one lets the caller choose the result separator and
        // mark, so the mark-driven file writing and filtering apply.
        return doLinuxShellScroll(cmds, director, 1800000, mark, "utf-8", targetPage, null, resultSeparator, lineSeparator);
    }


    /**
     * 执行命令，Windows下转换为cmd执行
     *
     * @param cmds:      命令
     * @param overTime:  超时时间，毫秒
     * @return: 执行结果, null代表执行失败
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark) {
        if (SystemUtils.IS_OS_WINDOWS) {
            // On Windows, lists starting with sh or bash are refused and null is returned; the
            // RuntimeException is created only to log a stack trace. The list must not be empty,
            // because get(0) is evaluated.
            if (cmds.size() > 0 && cmds.get(0).equals("sh") || cmds.get(0).equals("bash")) {
                logger.error("linux命令已阻断执行" + String.join(" ", cmds), new RuntimeException());
                return null;
            }
            // 将对应的脚本命令转换为windows可执行命令
            for (int i = 0; i < cmds.size(); i++) {
                if ("mv".equals(cmds.get(i))) {
                    cmds.set(i, "move");
                }
                if (cmds.get(i).contains("/")) {
                    String replace = cmds.get(i).replace("/", "\\");
                    cmds.set(i, replace);
                }
            }

            StringBuilder cmdString = new StringBuilder();
            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(cmds.get(0));
            cmdString.append(" ");
            // When director is given, only the first two arguments after the program get its
            // absolute path, with forward slashes, plus "/" in front. For example, director
            // C:\work with ["move","x.txt","y"] gives "cmd /c move C:/work/x.txt C:/work/y ".
            for (int i = 1; i < cmds.size(); i++) {
                if (director != null && i <= 2) {
                    cmdString.append(director.getAbsolutePath().replace("\\", "/"));
                    cmdString.append("/");
                }
                cmdString.append(cmds.get(i));
                cmdString.append(" ");
            }
            if (!mark.equals("psMode") && !mark.contains("ps_ef")) {
                logger.info("doLinuxShell: cmds1{}", cmdString.toString());
            }
            Process process = null;
            BufferedReader reader = null;
            try {
                // Runtime.exec(String) splits the string on whitespace into arguments, so a path
                // with a space becomes two arguments.
                process = Runtime.getRuntime().exec(cmdString.toString());
                // stderr is drained on a daemon thread, so the child cannot stall on a full stderr
                // pipe while stdout is read here.
                discardInBackground(process.getErrorStream());
                // stdout is decoded as GBK, whatever charset the Linux path would use.
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("GBK")));
                //看门狗 1分钟超时
                if ("autojstack".equals(mark)) {
                    WatchProcessThread.watch(process, 60000L, "ansible-autoJstack");
                }
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                        logger.info("doLinuxShell1:{}", line);
                    }
                    // Lines are joined with "\n", not with lineSeparator. A failure to start or
                    // read returns null.
                    sb.append(line + "\n");
                }
                return sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                IOUtils.closeQuietly(reader);
                if (process != null) {
                    process.destroy();
                }
            }
        } else {
            // On Linux and every other non-Windows OS, the call goes to the resultErr overload
            // with utf-8.
            return doLinuxShell(cmds, director, lineSeparator, overTime, mark, "utf-8");
        }
    }

    /**
     * 执行bat，不等待结果
     *
     * @param cmd:       命令
     * @return: 始终返回null
     */
    public String doWindowsBat(String cmd, long overTime, String mark) {
        // The cmd /c process is started and the method returns at once. Its output is not read, it
        // is not waited for and it is not destroyed here. The return value is null in every case.
        Process process = null;
        StringBuilder cmdString = new StringBuilder();
        cmdString.append("cmd ");
        cmdString.append("/c ");
        cmdString.append(cmd);
        cmdString.append(" ");
        try {
            process = Runtime.getRuntime().exec(cmdString.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Behaves the same as doWindowsBat(cmd, overTime, mark): it starts cmd /c and returns null
     * without waiting.
     */
    public String doWindowsBatNoWait(String cmd) {
        Process process = null;
        StringBuilder cmdString = new StringBuilder();
        cmdString.append("cmd ");
        cmdString.append("/c ");
        cmdString.append(cmd);
        cmdString.append(" ");
        try {
            process = Runtime.getRuntime().exec(cmdString.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * windows 静默启动进程
     */
    public String doWindowsBat(String cmd, long overTime) {
        // Waits up to overTime ms, then destroys the cmd process in finally. A command still
        // running at the limit is therefore ended, and one that finished earlier returns at once.
        Process process = null;
        try {
            StringBuilder cmdString = new StringBuilder();
            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(cmd);
            cmdString.append(" ");
            try {
                process = Runtime.getRuntime().exec(cmdString.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                try {
                    // 等待命令执行完成
                    process.waitFor(overTime, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    /**
     * Same as doWindowsBat(cmd, overTime), but it runs in dir. A null environment array makes the
     * child inherit the JVM's environment.
     */
    public String doWindowsBatInDir(String cmd, long overTime, File dir) {
        Process process = null;
        try {
            StringBuilder cmdString = new StringBuilder();
            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(cmd);
            cmdString.append(" ");
            try {
                process = Runtime.getRuntime().exec(cmdString.toString(), null, dir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                try {
                    // 等待命令执行完成
                    process.waitFor(overTime, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }


    public String doWindowsBat(String cmd, long overTime, String mark, String diretor) {
        Process process = null;
        StringBuilder cmdString = new StringBuilder();

        // The drive letter is the text before the first ":". cmd first switches to that drive and
        // then changes directory, because cd alone does not change the current drive. For example,
        // "D:\app" gives "cmd /c D:  && cd D:\app && run.bat ".
        if (StringUtil.isNotEmpty(diretor)) {
            String[] split = diretor.split(":");
            String s = split[0];
            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(s + ": ");
            cmdString.append(" && ");
            cmdString.append("cd ");
            cmdString.append(diretor);
            cmdString.append(" && ");
        }

        if (StringUtils.isBlank(diretor)) {
            cmdString.append("cmd ");
            cmdString.append("/c ");
        }

        cmdString.append(cmd);
        cmdString.append(" ");
        try {
            process = Runtime.getRuntime().exec(cmdString.toString());
            // Waits up to overTime ms but does not destroy the process, so a command still running
            // after that keeps running. The return value is null in every case.
            process.waitFor(overTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads stdout as UTF-8 until the child closes it, with no timeout, and joins the lines with
     * "\n". stderr is neither merged nor read, so error text is not in the result.
     */
    public String doWindowsBatHasResponse(String cmd, long overTime, String mark) {
        StringBuilder cmdString = new StringBuilder();
        cmdString.append("cmd ");
        cmdString.append("/c ");
        cmdString.append(cmd);
        cmdString.append(" ");
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmdString.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")))) {
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 执行Windows命令并返回PID（用于进程追踪）。
     *
     * @param cmd 要执行的命令
     * @param director 工作目录
     * @return 进程PID，失败返回-1
     */
    public Long doWindowsBatWithPid(String cmd, File director) {
        try {
            String workingDir = director != null ? director.getAbsolutePath().replace("\\", "/") : null;
            // Single quotes are doubled because the command sits inside a PowerShell single-quoted
            // string. For example, echo 'x' becomes echo ''x''.
            String escapedCmd = cmd.replace("'", "''");

            StringBuilder psBuilder = new StringBuilder();
            // Errors are silenced so that the PowerShell output is normally just the PID line
            // parsed below.
            psBuilder.append("$ErrorActionPreference='SilentlyContinue';");
            if (workingDir != null) {
                psBuilder.append("$wd='").append(workingDir).append("';");
            } else {
                psBuilder.append("$wd=$null;");
            }
            psBuilder.append("$arg=@('/c','").append(escapedCmd).append("');");
            // -PassThru makes Start-Process return the started cmd.exe process, so its Id can be
            // printed. -WindowStyle Hidden keeps its window from showing.
            psBuilder.append("$p=Start-Process -FilePath 'cmd.exe' -ArgumentList $arg -PassThru -WindowStyle Hidden");
            if (workingDir != null) {
                psBuilder.append(" -WorkingDirectory $wd");
            }
            psBuilder.append(";Write-Output $p.Id;");

            List<String> command = new ArrayList<>();
            command.add("powershell");
            command.add("-NoProfile");
            command.add("-Command");
            command.add(psBuilder.toString());

            ProcessBuilder powerShellBuilder = new ProcessBuilder(command);
            powerShellBuilder.redirectErrorStream(true);
            Process p = powerShellBuilder.start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName("UTF-8")))) {
                String line;
                // The first nonblank line that parses as a long is taken as the PID, recorded for
                // the shutdown hook and returned. Other lines are skipped, and if none parses the
                // result is -1.
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        try {
                            Long pid = Long.parseLong(line);
                            WINDOWS_CHILD_PIDS.add(pid);
                            return pid;
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            logger.error("执行Windows命令并获取PID失败: {}", e.getMessage());
        }
        return -1L;
    }

    /**
     * 移除Windows进程PID注册。
     */
    public void unregisterWindowsChildPid(Long pid) {
        // Once a PID is removed, the shutdown hook no longer runs taskkill on it at exit. A null
        // PID is ignored.
        if (pid != null) {
            WINDOWS_CHILD_PIDS.remove(pid);
        }
    }


    /**
     * 执行linux命令
     *
     * @param shellPath
     * @param director
     * @return
     */
    public String doLinuxShell(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        List<String> cmds = new ArrayList<>();
        // The callee swaps "sh" for "bash" and makes shellPath executable if it is an existing .sh
        // file.
        cmds.add("sh");
        cmds.add(shellPath);
        return doLinuxShell(cmds, director, lineSeparator, overTime, mark, "utf-8");
    }

    /**
     * 执行linux命令 sudo
     *
     * @param shellPath
     * @return
     */
    public String doSudoLinuxShell(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        List<String> cmds = new ArrayList<>();
        // The first element is "sudo", so the callee's sh-to-bash swap and chmod step do not
        // apply, and the script runs under sh.
        cmds.add("sudo");
        cmds.add("sh");
        cmds.add(shellPath);
        return doLinuxShell(cmds, director, lineSeparator, overTime, mark, "utf-8");
    }


    /**
     * 读脚本的值，执行命令
     *
     * @param shellPath
     * @param director
     * @return readFileToString cmds -> result
     */
    public String doReadScriptLinuxShell(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        // A missing script throws a RuntimeException after logging, and a read error is wrapped in
        // one.
        File script = new File(shellPath);
        if (!script.exists()) {
            String err = "doReadScriptLinuxShell error! script:" + shellPath + " not exists!!!";
            logger.error(err);
            throw new RuntimeException(err);
        }
        String scriptValues = "";
        try {
            scriptValues = org.apache.commons.io.FileUtils.readFileToString(script, "utf-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The file content is split on whitespace into separate arguments and run without a shell.
        // For example, a file holding "tar -xzf a.tgz" runs tar with two arguments, and pipes or
        // quotes in the file are passed on literally.
        List<String> cmds = new ArrayList<>(Arrays.asList(scriptValues.split("\\s+")));
        return doLinuxShell(cmds, director, lineSeparator, overTime, mark, "utf-8");
    }

    /**
     * 执行Linux的shell命令
     *
     * @param cmd:       shell命令
     * @return: 执行是否成功
     */
    public boolean doRuntimeShell(String cmd) {
        Process proc = null;
        try {
            Runtime run = Runtime.getRuntime();
            File wd = new File("/bin");
            try {
                // Starts bash with /bin as its working directory, and then feeds it the command
                // through its stdin.
                proc = run.exec("/bin/bash", null, wd);
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("{} 执行RuntimeShell error:", cmd);
                return false;
            }
            if (proc != null) {
                // The writer flushes on each println, so cmd and then "exit" reach bash before
                // waitFor blocks.
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);
                out.println(cmd);
                out.println("exit");
                proc.waitFor();
                out.close();
            }
            // true only means bash was started and ended. The exit status of cmd is not checked.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行RuntimeShell error:", cmd);
            return false;
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }


    /**
     * 生成某个文件
     *
     * @param shellContent
     * @param shellPath
     * @return
     */
    public boolean buildShellFile(String shellContent, String shellPath) {
        //判断路径下有无此文件，没有就创建
        UtilFile.createFile(shellPath);
        BufferedWriter bw = null;
        try {
            // FileWriter replaces any existing content and encodes with the platform default
            // charset.
            bw = new BufferedWriter(new FileWriter(new File(shellPath)));
            bw.write(shellContent);
            bw.close();
            bw.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 执行windows命令
     */
    public String doWindowsCmd(List<String> cmds, File director, String lineSeparator, long overtime, String mark, String charset) {
        StringBuilder sb = new StringBuilder();
        // Returns null at once on a non-Windows OS, before any process is built.
        if (!SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        ProcessBuilder processBuilder = new ProcessBuilder();
        if (director != null) {
            processBuilder.directory(director);
        }
        processBuilder.command(cmds);
        // The child gets the JVM's environment variables, and stderr is merged into the text that
        // is read.
        processBuilder.environment().putAll(System.getenv());
        processBuilder.redirectErrorStream(true);
        Process p = null;
        InputStream input = null;
        try {
            p = processBuilder.start();
            WatchProcessThread.watch(p, overtime, mark);
            input = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input, charset));
            String line = null;
            while ((line = br.readLine()) != null) {
                logger.debug("执行WindowsCmd结果 doLinuxShell:{}", line);
                sb.append(line).append(lineSeparator);
            }
            // The exit code is only logged. The output is returned either way, while an exception
            // returns null.
            if (p.waitFor() != 0) {
                logger.error("{} 执行WindowsCmd failed ", cmds.toString());
            } else {
                logger.info("{} 执行WindowsCmd success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("{} 执行WindowsCmd failed ", cmds.toString());
            return null;
        } finally {
            IOUtils.closeQuietly(input);
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                ;
            }
        }
    }


    /**
     * 在System32目录下执行windows命令
     */
    public String doWindowsCmdByAdmin(List<String> cmds, String lineSeparator, long overtime, String mark, String charset) {
        // SYSTEM32 is used only as the working directory; no other privilege change is made here.
        return doWindowsCmd(cmds, new File(SYSTEM32), lineSeparator, overtime, mark, charset);
    }

    /**
     * 执行cmd命令
     *
     * @param shellPath
     * @param director
     * @param lineSeparator
     * @return
     */
    public String doWindowsCmd(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        List<String> cmds = new ArrayList<>();
        // The whole string is one program element, as in the single-string executeScript.
        cmds.add(shellPath);
        return doWindowsCmd(cmds, director, lineSeparator, overTime, mark, "utf-8");
    }

    /**
     * 杀死进程
     *
     */
    public boolean killProcess(int pid) {
        // For 99999, the method returns false at once without running anything.
        if (pid == 99999) {
            return false;
        }
        try {
            logger.info("killProcess, pid:{}", pid);
            ProcessBuilder killBuilder = new ProcessBuilder();
            killBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
            List<String> command = new ArrayList<>();
            // On an OS that is neither Windows nor Linux, the command list stays empty, start
            // throws, and the outer catch returns false.
            if (SystemUtils.IS_OS_WINDOWS) {
                command.add("taskkill");
                command.add("/F");
                command.add("/PID");
                command.add(new Integer(pid).toString());
            } else if (SystemUtils.IS_OS_LINUX) {
                command.add("kill");
                command.add("-9");
                command.add(new Integer(pid).toString());
            }
            logger.info("kill=command==>" + command);
            killBuilder.command(command);
            killBuilder.environment().putAll(System.getenv());
            killBuilder.redirectErrorStream(true);
            Process p = null;
            InputStream input = null;
            try {
                p = killBuilder.start();
                // A 10-second watcher covers the kill command itself.
                WatchProcessThread.watch(p, 10 * 1000, "kill进程-" + pid);
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while ((line = br.readLine()) != null) {
                    logger.info("kill===>" + line);
                }
                // true only when the kill command exits with 0. For example, taskkill on a PID
                // that no longer exists exits non-zero, and the method returns false.
                if (p.waitFor() != 0) {
                    logger.info("kill异常结束");
                    return false;
                }
                return true;
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                    ;
                }
            }
        } catch (Throwable t) {
            logger.error("killProcess error, pid: {}, msg: {}", pid, t.getMessage());
        }
        return false;
    }


    /**
     * Built once for each instance at construction. The singleton is created only after the static
     * block has set CONNECTION_HOSTS, so the path ends in "connection_hosts" under the ansible
     * config path.
     */
    String hostsFileName = String.format("%s%s%s",
            RuntimeUtil.getAnsibleConfPath(), File.separator, CONNECTION_HOSTS);


    /**
     * 远程批量移动文件
     * @param path       需要移动文件的路径
     * @param targetPath 目标路径
     * @return 失败时返回true
     */
    public boolean remoteMvDir(String ip, String path, String targetPath) {
        //安装介质不需要处理远程主机
        if (PlatformConfigHelper.withJar) {
            // The return value is inverted: true means failure. When withJar is set, or
            // withAnsible is off, nothing runs and false is returned.
            return false;
        }
        boolean success = true;
        if (PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("-i");
            cmdParam.add(hostsFileName);
            cmdParam.add(ip);
            cmdParam.add("-m");
            cmdParam.add("shell");
            cmdParam.add("-a");
            // The whole shell command is one list element, so ansible receives it as the single -a
            // argument. shellQuote keeps both paths literal for the remote shell.
            cmdParam.add("mv " + shellQuote(path) + " " + shellQuote(targetPath));
            cmdParam.add("--become-user");
            cmdParam.add("root");
            // 600000 ms is 10 minutes. This overload merges stderr into the text that parseResult
            // reads.
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 600000L, "ansible mv dir");
            // parseResult always stores a Boolean under "success", so this cast cannot fail. Any
            // parse problem shows up here as false.
            success = (boolean) parseResult(result, ip).get("success");
        }
        if (!success) {
            logger.info("服务器远程mvDir失败！");
            return true;
        }
        return false;
    }

    /**
     * 远程批量新建文件夹
     * @param path       需要创建文件夹的路径
     * @return 失败时返回true
     */
    public boolean remoteMkdir(String ip, String path) {
        //安装介质不需要处理远程主机
        if (PlatformConfigHelper.withJar) {
            // The same inverted return as remoteMvDir. mkdir has no -p here, so an existing folder
            // or a missing parent makes the remote command fail.
            return false;
        }
        boolean success = true;
        if (PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("-i");
            cmdParam.add(hostsFileName);
            cmdParam.add(ip);
            cmdParam.add("-m");
            cmdParam.add("shell");
            cmdParam.add("-a");
            cmdParam.add("mkdir " + shellQuote(path));
            cmdParam.add("--become-user");
            cmdParam.add("root");
            // 360000 ms is 6 minutes.
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 360000L, "ansible mv dir");
            success = (boolean) parseResult(result, ip).get("success");
        }
        if (!success) {
            logger.info("服务器远程mvDir失败！");
            return true;
        }
        return false;
    }

    /**
     * 远程写入文件
     * @param echoChars       需要写入的字符串内容
     * @param filePath 目标文件路径
     * @return 失败时返回true
     */
    public boolean remoteEchoToFile(String ip, String echoChars, String filePath) {
        //安装介质不需要处理远程主机
        if (PlatformConfigHelper.withJar) {
            return false;
        }
        boolean success = true;
        if (PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("-i");
            cmdParam.add(hostsFileName);
            cmdParam.add(ip);
            cmdParam.add("-m");
            cmdParam.add("shell");
            cmdParam.add("-a");
            // 转义单引号，避免内容跳出引号被shell解析
            cmdParam.add("echo " + shellQuote(echoChars) + " > " + shellQuote(filePath));
            cmdParam.add("--become-user");
            cmdParam.add("root");
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 360000L, "ansible mv dir");
            success = (boolean) parseResult(result, ip).get("success");
        }
        if (!success) {
            logger.info("服务器远程echoToFile失败！");
            return true;
        }
        return false;
    }


    public static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded ' into '\'' (close, escaped
        // quote, reopen). For example, it's becomes 'it'\''s'. A null value throws
        // NullPointerException.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Reads ansible JSON output for one host: stats[ip].ok decides the branch, and
     * plays[0].tasks[0].hosts[ip] supplies stdout or msg. Any missing key or mismatched type ends
     * in the catch with success false and the exception message, and finally always stores both
     * keys.
     */
    private Map<String, Object> parseResult(String result, String ip) {
        Map<String, Object> parseResultMap = new HashMap<>();
        boolean success = false;
        String msg = "";
        try {
            Map<String, Object> resultMap = JsonUtil.toObjectMap(result);
            Map<String, Object> statsMap = (Map<String, Object>) resultMap.get("stats");
            Map<String, Object> ipMap = (Map<String, Object>) statsMap.get(ip);
            Integer ok = (Integer) ipMap.get("ok");
            // Only an ok count of exactly 1 counts as success. A count of 2 takes the failure
            // branch, and a missing count unboxes to a NullPointerException that the catch turns
            // into a failure.
            if (ok == 1) {
                ArrayList playsList = (ArrayList) resultMap.get("plays");
                Map<String, Object> playMap = (Map<String, Object>) playsList.get(0);
                ArrayList tasksList = (ArrayList) playMap.get("tasks");
                Map<String, Object> taskMap = (Map<String, Object>) tasksList.get(0);
                Map<String, Object> hostsMap = (Map<String, Object>) taskMap.get("hosts");
                Map<String, Object> hostResultMap = (Map<String, Object>) hostsMap.get(ip);
                msg = hostResultMap.get("stdout") + "";
                success = true;
            } else {
                logger.info("检测异常：" + JSONObject.toJSONString(resultMap));

                ArrayList playsList = (ArrayList) resultMap.get("plays");
                Map<String, Object> playMap = (Map<String, Object>) playsList.get(0);
                ArrayList tasksList = (ArrayList) playMap.get("tasks");
                Map<String, Object> taskMap = (Map<String, Object>) tasksList.get(0);
                Map<String, Object> hostsMap = (Map<String, Object>) taskMap.get("hosts");
                Map<String, Object> hostResultMap = (Map<String, Object>) hostsMap.get(ip);
                msg = (String) hostResultMap.get("msg");
            }
        } catch (Exception e) {
            msg = e.getMessage();
            logger.error("Unexpected error occur at parseResult of CreateServerService, cause: ", e);
        } finally {
            parseResultMap.put("success", success);
            parseResultMap.put("msg", msg);
        }


        return parseResultMap;
    }

    /**
     * 执行安装命令
     *
     * @param cmds:       命令
     * @param overTime:   超时时间，毫秒
     * @param charset:    字符编码
     * @return: 执行是否成功
     */
    public boolean doInstallJdk(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        StringBuilder sb = new StringBuilder();
        // 修复ArrayList中无内容元素导致sh执行脚本出错
        cmds.removeIf(s -> StringUtil.isEmpty(s.trim()));
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br =null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = builder.start();
            // 超时监控
            WatchProcessThread.watch(p, overTime, mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = br.readLine()) != null) {
                logger.debug("执行linuxShell结果 doLinuxShell:{}", line);
                sb.append(line).append(lineSeparator);
            }
            // true only for exit code 0. The collected output is only debug-logged and not
            // returned.
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
                return false;
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            return false;
        } finally {
            IOUtils.closeQuietly(br, inputStreamReader);
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * 在System32目录下执行windows命令
     */
    public String doWindowsCmdByAdmin(String shellPath, String lineSeparator, long overTime, String mark) {
        // Runs the single-string doWindowsCmd with System32 as the working directory.
        return doWindowsCmd(shellPath, new File(SYSTEM32), lineSeparator, overTime, mark);
    }

    public static UtilShell getInstance() {
        // The holder class is initialised on the first call, so the single instance is created
        // lazily. JVM class-initialisation rules make this creation happen once, even across
        // threads.
        return UtilShellHolder.instance;
    }

    private static class UtilShellHolder {
        /**
         * 单例对象
         */
        private static UtilShell instance = new UtilShell();
    }

    /**
     * An instance field, so the static methods in this class cannot use it and print to stdout
     * instead.
     */
    Logger logger = Logger.getLogger(LoggerType.INSTALL_LOGGER);

    private static String CONNECTION_HOSTS;

    /**
     * A fixed path, not derived from the system's environment variables.
     */
    private static final String SYSTEM32 = "C:\\Windows\\System32";


    static {
        // 注册JVM关闭钩子，在应用退出时强制终止所有登记的Windows子进程
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // At JVM exit, each registered positive PID gets taskkill /T /F, which also ends the
            // process tree below cmd.exe. The kill processes are started but not waited for,
            // failures are ignored, and the set is cleared afterwards.
            try {
                for (Long pid : WINDOWS_CHILD_PIDS) {
                    if (pid != null && pid > 0) {
                        try {
                            List<String> kill = new ArrayList<>();
                            kill.add("taskkill");
                            kill.add("/T");
                            kill.add("/F");
                            kill.add("/PID");
                            kill.add(String.valueOf(pid));
                            new ProcessBuilder(kill).redirectErrorStream(true).start();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                WINDOWS_CHILD_PIDS.clear();
            }
        }, "monitor-kill-windows-children"));

        // Set here, during class initialisation and before any instance exists, so hostsFileName
        // sees the value.
        CONNECTION_HOSTS = "connection_hosts";
    }

    /**
     * Linux命令执行方法 - 返回进程PID
     * 这个方法与doLinuxShell类似，但会返回PID而不是执行结果
     * 
     * @param cmds 命令列表
     * @param director 执行目录
     * @param lineSeparator 行分隔符
     * @param overTime 超时时间
     * @param mark 标识
     * @param charset 字符集
     * @return 进程PID，失败返回-1
     */
    public Long doLinuxShellWithPid(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        Map<String, StringBuilder> returnMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        
        // 修复sh脚本执行权限
        try {
            // The same preparation as doLinuxShell: chmod on a leading .sh, blank-element removal
            // for ArrayList, and the sh-to-bash swap.
            if (cmds.size() > 0 && cmds.get(0).endsWith(".sh")) {
                File scriptFile = new File(cmds.get(0));
                if (scriptFile.exists()) {
                    String command = "chmod -R 755 " + scriptFile.getAbsolutePath();
                    getInstance().doLinuxShellScrollByStrings(command, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 修复ArrayList中无内容元素导致sh执行脚本出错
        if (cmds instanceof ArrayList) {
            cmds.removeIf(s -> StringUtil.isEmpty(s.trim()));
        }
        
        // 解决sh与bash脚本兼容性问题
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        
        long pid = -1L;
        Process p = null;
        
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = builder.start();
            
            // 超时监控
            WatchProcessThread.watch(p, overTime, mark);
            // Output is drained in the background and the method does not wait, so the child keeps
            // running after the PID is returned, and only the watcher limits it.
            discardInBackground(p.getInputStream());

            // 尝试获取PID（模块化的JDK上内部字段不可访问时，改用Process.pid()）
            try {
                // Reads the JDK's private "pid" field through reflection. getLong also accepts an
                // int field by widening it. On JDKs where that field is missing or inaccessible,
                // Process.pid() is called through reflection instead.
                java.lang.reflect.Field pidField = p.getClass().getDeclaredField("pid");
                pidField.setAccessible(true);
                pid = pidField.getLong(p);
            } catch (Exception e) {
                try {
                    pid = (Long) Process.class.getMethod("pid").invoke(p);
                } catch (Exception ex) {
                    // When both attempts fail, pid stays -1 and the message from the first attempt
                    // is logged.
                    logger.warn("获取进程PID失败: {}", e.getMessage());
                }
            }
            
            return pid;
            
        } catch (Exception e) {
            logger.error("执行命令失败: {}", e.getMessage());
            if (p != null) {
                // 确保在失败时清理进程
                try {
                    p.destroy();
                } catch (Exception ex) {
                    logger.warn("清理进程失败: {}", ex.getMessage());
                }
            }
            return -1L;
        }
    }

    /**
     * Reads the stream line by line into buffer, each line followed by lineEnd, on a thread of its
     * own, so that the caller can read the process's other stream meanwhile; join the thread
     * before using the buffer.
     */
    private static Thread appendLinesInBackground(InputStream stream, StringBuffer buffer, String lineEnd) {
        // An InputStreamReader without a charset decodes with the platform default, unlike the
        // ProcessBuilder paths above, which pass a charset explicitly.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        Thread thread = new Thread(() -> {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append(lineEnd);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // The thread is not a daemon. It ends when the child closes the stream, which is why
        // callers join it before reading the buffer.
        thread.start();
        return thread;
    }

    /**
     * Reads and drops what the stream gives on a daemon thread and closes it at its end, so that
     * the process never blocks on that pipe.
     */
    private static void discardInBackground(InputStream stream) {
        Thread thread = new Thread(() -> {
            // The buffer is only reused for reads; its content is never looked at.
            byte[] buffer = new byte[1024];
            try {
                while (stream.read(buffer) != -1) {
                }
            } catch (IOException ignored) {
            } finally {
                IOUtils.closeQuietly(stream);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
