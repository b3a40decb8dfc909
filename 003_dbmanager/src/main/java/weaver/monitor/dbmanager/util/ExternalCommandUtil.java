/*
 * Runs a command in the operations platform home directory on this console's input and output, and
 * blocks until the command ends.
 */
package weaver.monitor.dbmanager.util;

import java.io.File;
import java.util.List;

import weaver.monitor.dbmanager.core.Config;

/**
 * <pre>
 * 在运维平台主目录下运行外部命令，命令直接使用本终端的输入输出，返回退出码。
 *
 * </pre>
 *
 */
public class ExternalCommandUtil {
    public static int exec(List<String> cmds) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(cmds)
                .directory(new File(Config.getInstance().getEmonitorHome()))
                .inheritIO();
        // waitFor returns the child's exit code. Failing to start throws an exception to the
        // caller.
        return builder.start().waitFor();
    }
}
