/*
 * Holds, for each application server type, a complete bash script that stops a monitor instance
 * installed in the script's own directory, and getScriptContent returns its text. Every script
 * runs the same steps in order. It raises the open-file limit and logs a start line to stop.log.
 * It records the PIDs of java processes whose command line contains the script directory by
 * touching a file named MT_ plus those PIDs in a sibling e-monitor directory. It then runs the
 * server's own stop command, waits 20 seconds, force-kills any java process still matching the
 * directory, and logs that it has stopped. Only the stop command differs between the constants.
 */
package weaver.monitor.core.contents;

public enum XcStopMonitorScriptGenerator {
    /**
     * The stop command runs in the background, so the fixed 20-second sleep decides when the force
     * kill starts, whether or not the server has finished stopping. Relative paths such as
     * stop.log and ../e-monitor resolve against the working directory of whoever runs the script,
     * not SCRIPT_DIR.
     */
    APUSIC("#!/bin/bash\n" +
                         "ulimit -n 65535\n" +
                         "\n" +
                         "SCRIPT_DIR=\"$( cd \"$( dirname \"${BASH_SOURCE[0]}\" )\" && pwd )\"\n" +
                         "echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor stopping...$SCRIPT_DIR\" >> stop.log\n" +
                         "# 使用 ps 命令获取所有进程的 PID 并过滤当前路径下的进程\n" +
                         "pids=$(ps -eo pid,cmd | grep -w \"$SCRIPT_DIR\" | grep java | awk '{print $1}')\n" +
                         "# 打印 PID 文件\n" +
                         "if [ -n \"$pids\" ]; then touch ../e-monitor/MT_$pids; fi\n" +
                         "sleep 1\n" +
                         "# 运行asadmin stop-domain命令\n" +
                         "$SCRIPT_DIR/aas/bin/asadmin stop-domain >> stop.log 2>&1 &\n" +
                         "  sleep 20\n" +
                         "# kill进程\n" +
                         "  ps -ef | grep java | grep $SCRIPT_DIR |grep -v grep |awk '{print $2}' | xargs kill -9\n" +
                         "  echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor process killed.1.\" >> stop.log\n" +
                         "echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor is stopped.\" >> stop.log"),
    /**
     * Same sequence, with bin/stopserver.sh under SCRIPT_DIR as the background stop command; this
     * text ends with a trailing newline.
     */
    TONGWEB("#!/bin/bash\n" +
                         "ulimit -n 65535\n" +
                         "\n" +
                         "SCRIPT_DIR=\"$( cd \"$( dirname \"${BASH_SOURCE[0]}\" )\" && pwd )\"\n" +
                         "echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor stopping...$SCRIPT_DIR\" >> stop.log\n" +
                         "# 使用 ps 命令获取所有进程的 PID 并过滤当前路径下的进程\n" +
                         "pids=$(ps -eo pid,cmd | grep -w \"$SCRIPT_DIR\" | grep java | awk '{print $1}')\n" +
                         "# 打印 PID 文件\n" +
                         "if [ -n \"$pids\" ]; then touch ../e-monitor/MT_$pids; fi\n" +
                         "sleep 1\n" +
                         "# 运行停止命令\n" +
                         "$SCRIPT_DIR/bin/stopserver.sh >> stop.log 2>&1 &\n" +
                         "# 等待20秒\n" +
                         "  sleep 20\n" +
                         "# kill进程\n" +
                         "  ps -ef | grep java | grep $SCRIPT_DIR |grep -v grep |awk '{print $2}' | xargs kill -9\n" +
                         "  echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor process killed.1.\" >> stop.log\n" +
                         "echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor is stopped.\" >> stop.log\n"
    ),
    /**
     * Runs three stop commands in order. The first two run in the foreground, so the script waits
     * for each to finish. Only the last runs in the background before the 20-second wait. The
     * host, port and passport arguments of the first command are fixed literals in this text and
     * must be edited here for another installation.
     */
    BES("#!/bin/bash\n" +
                         "ulimit -n 65535\n" +
                         "\n" +
                         "SCRIPT_DIR=\"$( cd \"$( dirname \"${BASH_SOURCE[0]}\" )\" && pwd )\"\n" +
                         "echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor stopping...$SCRIPT_DIR\" >> stop.log\n" +
                         "# 使用 ps 命令获取所有进程的 PID 并过滤当前路径下的进程\n" +
                         "pids=$(ps -eo pid,cmd | grep -w \"$SCRIPT_DIR\" | grep java | awk '{print $1}')\n" +
                         "# 打印 PID 文件\n" +
                         "if [ -n \"$pids\" ]; then touch ../e-monitor/MT_$pids; fi\n" +
                         "sleep 1\n" +
                         "# 运行停止命令\n" +
                         "sh $SCRIPT_DIR/bin/iastool stop --instance   --passport  YOUR_PASSPORT  --host 192.168.7.44  --port  6906 e-monitor >> stop.log 2>&1 \n" +
                         "sh $SCRIPT_DIR/E10/bin/stopNode --user=admin --passwordfile $SCRIPT_DIR/bin/admin_passwordfile >> stop.log 2>&1 \n" +
                         "sh $SCRIPT_DIR/bin/stopManagement >> stop.log 2>&1 &\n" +
                         "# 等待20秒\n" +
                         "  sleep 20\n" +
                         "# kill进程\n" +
                         "  ps -ef | grep java | grep $SCRIPT_DIR |grep -v grep |awk '{print $2}' | xargs kill -9\n" +
                         "  echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor process killed.1.\" >> stop.log\n" +
                         "echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor is stopped.\" >> stop.log\n"),
    /**
     * Same sequence, with as/bin/stopserv under SCRIPT_DIR as the background stop command.
     */
    INFOR("#!/bin/bash\n" +
                         "ulimit -n 65535\n" +
                         "\n" +
                         "SCRIPT_DIR=\"$( cd \"$( dirname \"${BASH_SOURCE[0]}\" )\" && pwd )\"\n" +
                         "echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor stopping...$SCRIPT_DIR\" >> stop.log\n" +
                         "# 使用 ps 命令获取所有进程的 PID 并过滤当前路径下的进程\n" +
                         "pids=$(ps -eo pid,cmd | grep -w \"$SCRIPT_DIR\" | grep java | awk '{print $1}')\n" +
                         "# 打印 PID 文件\n" +
                         "if [ -n \"$pids\" ]; then touch ../e-monitor/MT_$pids; fi\n" +
                         "sleep 1\n" +
                         "# 运行asadmin stop-domain命令\n" +
                         "$SCRIPT_DIR/as/bin/stopserv >> stop.log 2>&1 &\n" +
                         "# 等待20秒\n" +
                         "  sleep 20\n" +
                         "# kill进程\n" +
                         "  ps -ef | grep java | grep $SCRIPT_DIR |grep -v grep |awk '{print $2}' | xargs kill -9\n" +
                         "  echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor process killed.1.\" >> stop.log\n" +
                         "echo $(date \"+%Y-%m-%d %H:%M:%S\")\"  e-monitor is stopped.\" >> stop.log\n"),
    ;

    /**
     * Set once per constant by the constructor and only read afterwards, so each constant's script
     * is fixed when the enum class loads.
     */
    private String scriptContent;

    XcStopMonitorScriptGenerator(String scriptContent) {
        this.scriptContent = scriptContent;
    }

    /**
     * Returns the script text unchanged; nothing here writes it to disk or sets file permissions.
     */
    public String getScriptContent() {
        return scriptContent;
    }

}
