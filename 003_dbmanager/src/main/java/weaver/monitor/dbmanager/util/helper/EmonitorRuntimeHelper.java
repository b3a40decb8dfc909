package weaver.monitor.dbmanager.util.helper;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 运维平台进程：是否在运行、停止、启动。
 *
 * 运维平台进程是本机上这样的java进程：命令行中带有运维平台主目录（中间件启动脚本的判断方式），
 * 或打开着主目录下的文件（数据库、日志、WEB-INF/lib中的jar，例如README中用Maven启动的运维平台）。
 * 停止：与停止脚本相同，在主目录下建立MT_&lt;pid&gt;，运维平台的SafeShutDown每秒检查该文件并安全退出；
 * 超时仍未退出则强制结束。
 * 启动：用停止前记下的命令行和工作目录重新启动该进程；没有记录时执行主目录下的startMonitor.sh。
 * </pre>
 *
 */
public class EmonitorRuntimeHelper {
    private static final long STOP_TIMEOUT_MS = 60_000;
    private static final long START_TIMEOUT_MS = 300_000;

    /** 最近一次停止的运维平台进程的命令行和工作目录。 */
    private static List<String> lastCommand;
    private static File lastWorkDir;

    public static boolean isRunning() {
        return !findMonitorPids(false).isEmpty();
    }

    public static boolean stopEmonitor() throws Exception {
        List<String> pids = findMonitorPids(false);
        for (String pid : pids) {
            Path proc = Paths.get("/proc", pid);
            lastCommand = readCmdline(proc);
            lastWorkDir = proc.resolve("cwd").toRealPath().toFile();
            ConsoleOutput.println(AnsiUtil.info("正在停止运维平台进程 " + pid + " ..."));
            File marker = new File(Config.getInstance().getEmonitorHome(), "MT_" + pid);
            marker.createNewFile();
            long deadline = System.currentTimeMillis() + STOP_TIMEOUT_MS;
            while (Files.exists(proc) && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            if (Files.exists(proc)) {
                ConsoleOutput.println(AnsiUtil.warning("运维平台进程 " + pid + " 未在限定时间内退出，强制结束"));
                new ProcessBuilder("kill", "-9", pid).inheritIO().start().waitFor();
            }
            marker.delete();
        }
        ConsoleOutput.println(AnsiUtil.success("运维平台已停止"));
        return true;
    }

    public static boolean startEmonitor() throws Exception {
        if (isRunning()) {
            ConsoleOutput.println(AnsiUtil.info("运维平台正在运行"));
            return true;
        }
        File home = new File(Config.getInstance().getEmonitorHome());
        List<String> command;
        File workDir;
        if (lastCommand != null) {
            command = lastCommand;
            workDir = lastWorkDir;
        } else if (new File(home, "startMonitor.sh").exists()) {
            command = Arrays.asList("/bin/sh", new File(home, "startMonitor.sh").getPath());
            workDir = home;
        } else {
            ConsoleOutput.println(AnsiUtil.warning("运维平台未在运行，也没有启动脚本，请按README手动启动运维平台"));
            return false;
        }
        File log = new File(home, "app" + File.separator + "log" + File.separator + "start.log");
        log.getParentFile().mkdirs();
        List<String> detached = new ArrayList<>();
        detached.add("setsid");
        detached.addAll(command);
        Process process = new ProcessBuilder(detached).directory(workDir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .redirectInput(new File("/dev/null"))
                .start();
        ConsoleOutput.println(AnsiUtil.info("正在启动运维平台，输出见 " + log.getPath()));
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            // 进程出现还不够（Maven先要构建）：等到它打开了主目录下的文件，即运维平台已加载
            if (!findMonitorPids(true).isEmpty()) {
                return true;
            }
            if (!process.isAlive() && process.exitValue() != 0) {
                break;
            }
            Thread.sleep(1000);
        }
        ConsoleOutput.println(AnsiUtil.error("运维平台启动失败，请查看 " + log.getPath()));
        return false;
    }

    private static List<String> findMonitorPids(boolean loadedOnly) {
        List<String> pids = new ArrayList<>();
        String self = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        Path home;
        try {
            home = Paths.get(Config.getInstance().getEmonitorHome()).toRealPath();
        } catch (IOException e) {
            return pids;
        }
        File[] procs = new File("/proc").listFiles(f -> f.getName().matches("\\d+"));
        if (procs == null) {
            return pids;
        }
        for (File proc : procs) {
            if (proc.getName().equals(self)) {
                continue;
            }
            try {
                List<String> cmdline = readCmdline(proc.toPath());
                if (cmdline.isEmpty() || !new File(cmdline.get(0)).getName().equals("java")) {
                    continue;
                }
                if ((!loadedOnly && mentionsHome(String.join(" ", cmdline), home.toString())) || holdsFileUnder(proc.toPath(), home)) {
                    pids.add(proc.getName());
                }
            } catch (IOException e) {
                // 进程已退出或无权读取
            }
        }
        return pids;
    }

    private static boolean mentionsHome(String cmd, String home) {
        for (int i = cmd.indexOf(home); i >= 0; i = cmd.indexOf(home, i + 1)) {
            int end = i + home.length();
            if (end == cmd.length() || "/: ,;=\"'".indexOf(cmd.charAt(end)) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean holdsFileUnder(Path proc, Path home) {
        File[] fds = proc.resolve("fd").toFile().listFiles();
        if (fds == null) {
            return false;
        }
        for (File fd : fds) {
            // 标准输入输出不算：重新启动的运维平台的输出就写在主目录下的start.log中
            if (fd.getName().matches("[012]")) {
                continue;
            }
            try {
                if (Files.readSymbolicLink(fd.toPath()).startsWith(home)) {
                    return true;
                }
            } catch (IOException | UnsupportedOperationException e) {
                // 句柄已关闭
            }
        }
        return false;
    }

    private static List<String> readCmdline(Path proc) throws IOException {
        String raw = new String(Files.readAllBytes(proc.resolve("cmdline")), StandardCharsets.UTF_8);
        List<String> args = new ArrayList<>();
        for (String arg : raw.split("\u0000")) {
            if (!arg.isEmpty()) {
                args.add(arg);
            }
        }
        return args;
    }
}
