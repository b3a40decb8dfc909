/*
 * Reads one line of console input per call. It reads file descriptor 0 byte by byte with no
 * read-ahead, so a program started afterwards can read the rest of the same input. getBoolInput
 * builds on getInput to ask yes/no questions.
 */
package weaver.monitor.dbmanager.util;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 读取用户输入。每次只从标准输入读取一行（直接读文件描述符、逐字节，不像System.in那样预读），
 * 因此随后启动的外部程序（H2 Shell、mysql）可以接着读取同一个标准输入。
 *
 * </pre>
 *
 */
public class InputUtil {
    /**
     * A separate unbuffered stream on descriptor 0. It is used instead of System.in so that no
     * bytes past the current line are consumed.
     */
    private static final InputStream STDIN = new FileInputStream(FileDescriptor.in);

    /** 返回读到的一行（去掉首尾空白）；输入已结束时返回null。 */
    public static String getInput(String prompt) {
        ConsoleOutput.print(prompt);
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // Stops at a newline or at end of input. A carriage return before the newline stays in
            // the buffer until trim removes it.
            while ((b = STDIN.read()) != -1 && b != '\n') {
                line.write(b);
            }
            // Only end of input with nothing read gives null. An empty line gives "", and a final
            // line without a newline is still returned.
            if (b == -1 && line.size() == 0) {
                return null;
            }
            // Bytes are collected first and decoded once as UTF-8, so multi-byte characters are
            // not split.
            return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** y/yes为是，n/no为否，其他输入重新询问；输入已结束时为否。 */
    public static boolean getBoolInput(String prompt) {
        // Any unrecognised answer, including a blank line, asks again.
        while (true) {
            String answer = getInput(prompt + " (y/n): ");
            if (answer == null) {
                return false;
            }
            if ("y".equalsIgnoreCase(answer) || "yes".equalsIgnoreCase(answer)) {
                return true;
            }
            if ("n".equalsIgnoreCase(answer) || "no".equalsIgnoreCase(answer)) {
                return false;
            }
        }
    }
}
