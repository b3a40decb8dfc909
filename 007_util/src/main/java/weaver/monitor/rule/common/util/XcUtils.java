package weaver.monitor.rule.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class XcUtils {

    /**
     * The exception with its stack trace, as printed.
     */
    public static String getExceptionString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
