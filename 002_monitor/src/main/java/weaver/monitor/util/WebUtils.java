package weaver.monitor.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes answers straight to the response, outside Spring MVC (the security chain's refusals).
 */
public class WebUtils {

    /**
     * Writes the JSON text as the response body, status 200.
     */
    public static void renderString(HttpServletResponse response, String string) throws IOException {
        response.setStatus(200);
        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");
        response.getWriter().print(string);
    }
}
