/*
 * Draws a text progress bar that redraws itself on the current console line.
 */
package weaver.monitor.dbmanager.util;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 在同一行上刷新的进度条。
 *
 * </pre>
 *
 */
public class ProgressBarUtil {
    public static void showProgress(int current, int total, int width, String message) {
        // Integer arithmetic. For example, current 3, total 10 and width 20 give done 6 and
        // percent 30. A total of zero or less shows a full bar at 100%.
        int done = total <= 0 ? width : Math.min(width, current * width / total);
        int percent = total <= 0 ? 100 : Math.min(100, current * 100 / total);
        StringBuilder bar = new StringBuilder("\r[");
        for (int i = 0; i < width; i++) {
            bar.append(i < done ? '=' : ' ');
        }
        // The leading carriage return goes back to the line start. ESC[K clears what is left of a
        // longer earlier message.
        bar.append("] ").append(percent).append("% ").append(message).append("\u001B[K");
        ConsoleOutput.print(bar);
        // Ends the line once complete so later output starts on a new line. A total of zero or
        // less also ends it at current 0.
        if (current >= total) {
            ConsoleOutput.println("");
        }
    }
}
