/*
 * Thin wrappers over standard output used for all console text.
 */
package weaver.monitor.dbmanager.util.log;

/**
 * <pre>
 * 控制台输出。
 *
 * </pre>
 *
 */
public class ConsoleOutput {
    public static void println(Object message) {
        System.out.println(message);
    }

    public static void print(Object message) {
        System.out.print(message);
        // The flush makes a prompt without a newline visible before input is read.
        System.out.flush();
    }
}
