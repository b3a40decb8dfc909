package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.util.UtilShell;

/**
 * Runs a shell command line (through sh -c, so pipes, redirections and || work) and returns its
 * output lines: on this machine, or on a managed machine through RemoteShellUtils.
 */
public class CommandUtil {

    /** how long a command may run, in milliseconds */
    private static final long TIMEOUT = 30 * 60 * 1000L;

    public static List<String> execSystemCommand(String command) {
        return execSystemCommand(command, null, true);
    }

    /**
     * @param workDir the directory the command runs in
     */
    public static List<String> execSystemCommand(String command, String workDir) {
        return execSystemCommand(command, workDir == null ? null : new File(workDir), true);
    }

    /**
     * @param withError whether the error output goes into the lines too
     */
    public static List<String> execSystemCommand(String command, boolean withError) {
        return execSystemCommand(command, null, withError);
    }

    /**
     * Runs command on the machine machineId (this machine directly, another through its agent).
     */
    public static List<String> executeRemoteCommand(String machineId, String command) {
        return toLines(RemoteShellUtils.executeCommand(command, "executeRemoteCommand", TIMEOUT, machineId));
    }

    private static List<String> execSystemCommand(String command, File workDir, boolean withError) {
        List<String> cmds = new ArrayList<>(Arrays.asList("sh", "-c", command));
        return toLines(UtilShell.getInstance().doLinuxShell(cmds, workDir, "\n", TIMEOUT, "execSystemCommand", "utf-8", withError));
    }

    private static List<String> toLines(String output) {
        if (output == null || output.isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.stream(output.split("\n")).collect(Collectors.toList());
    }
}
