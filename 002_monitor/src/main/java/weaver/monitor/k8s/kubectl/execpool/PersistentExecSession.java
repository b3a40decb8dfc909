/*
 * Wraps one long-lived interactive bash opened with kubectl exec in a pod and runs commands
 * through its stdin and stdout. executeCommand writes the command plus an echo of an end marker,
 * then reads lines until the marker shows up. The read runs on a one-thread executor so the caller
 * waits at most the given timeout. A timeout or any other failure closes the process, after which
 * the session reports not alive and the pool discards it.
 */
package weaver.monitor.k8s.kubectl.execpool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;

public class PersistentExecSession {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.CONTAINER_OPERATION);

    private static final String COMMAND_END_MARKER = "END_OF_COMMAND";
    private final String namespace;
    private final String podName;
    private Process process;
    private BufferedWriter commandWriter;
    private BufferedReader commandReader;
    private boolean isIdle = true;

    public PersistentExecSession(String namespace, String podName) throws IOException {
        this.namespace = namespace;
        this.podName = podName;
        // stderr goes to this JVM's own stderr, so only the command's stdout reaches commandReader
        // and the marker scan.
        ProcessBuilder builder = new ProcessBuilder("kubectl", "exec", "-n", namespace, podName, "-it", "--", "bash");
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        this.process = builder.start();
        this.commandWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        this.commandReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    public synchronized boolean isAlive() {
        return process != null && process.isAlive();
    }

    public synchronized boolean isIdle() {
        return isIdle;
    }

    public synchronized void setIdle(boolean idle) {
        this.isIdle = idle;
    }

    /**
     * Precondition: the session must be idle and its process alive, otherwise it throws before
     * anything is written. Being synchronized also limits each session to one command at a time.
     */
    public synchronized String executeCommand(String command,long timeout) throws IOException {
        if (!isIdle) {
            throw new IllegalStateException("Session is busy");
        }
        if (!isAlive()) {
            throw new IOException("Session is no longer alive");
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        setIdle(false); // Mark session as busy
        Future<String> future = executor.submit(() -> {
            // 异步执行读取逻辑
            commandWriter.write(command + "; echo " + COMMAND_END_MARKER);
            commandWriter.newLine();
            commandWriter.flush();

            StringBuilder output = new StringBuilder();
            String line;
            boolean first = true;
            // Lines are joined with the platform separator and no trailing one. If the stream ends
            // before the marker arrives, whatever was read is returned.
            while ((line = commandReader.readLine()) != null) {
                if(!first){
                    output.append(System.lineSeparator());
                }
                first = false;
                // Text before the marker on the same line is kept. If output "abc" has no final
                // newline, the line reads "abcEND_OF_COMMAND" and contributes "abc".
                if (line.trim().contains(COMMAND_END_MARKER)) {
                    output.append(line.replace(COMMAND_END_MARKER,""));
                    break;
                }
                output.append(line);
            }
            String rs = output.toString();
            logger.info("容器：{}，命令：{}，结果：{}",podName,command,rs);
            return rs;
        });
        try {
            // 等待任务完成，最多等待指定时间
            return future.get(timeout,TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Destroying the process makes isAlive false, so testOnBorrow validation and the
            // pool's own alive check drop this session instead of reusing it.
            close();
            future.cancel(true); // 中断任务
            throw new RuntimeException(String.format("Command execution timed out,command:%s,podname:%s,overtime:%s",command,podName,timeout));
        } catch (Exception e) {
            close();
            throw new RuntimeException("Failed to execute command", e);
        }finally {
            // Idle is restored even after a failure, because a broken session is already caught by
            // its dead process.
            setIdle(true); // Mark session as idle after command execution
            executor.shutdown();
        }
    }

    public void close() {
        if (process != null) {
            process.destroy();
        }
        try {
            if (commandWriter != null) {
                commandWriter.close();
            }
            if (commandReader != null) {
                commandReader.close();
            }
        } catch (IOException ignored) {
        }
    }
}
