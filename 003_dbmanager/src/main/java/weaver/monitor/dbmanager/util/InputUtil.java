package weaver.monitor.dbmanager.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 读取用户输入。每次只从System.in读取一行（逐字节，不预读），因此外部程序可以接着使用标准输入。
 *
 * </pre>
 *
 */
public class InputUtil {

    /** 返回读到的一行（去掉首尾空白）；输入已结束时返回null。 */
    public static String getInput(String prompt) {
        ConsoleOutput.print(prompt);
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = System.in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** y/yes为是，n/no为否，其他输入重新询问；输入已结束时为否。 */
    public static boolean getBoolInput(String prompt) {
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
