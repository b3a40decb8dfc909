/*
 * Wraps a request so getRequestURI returns the decoded URI given at construction, while every
 * other method still delegates to the wrapped request.
 */
package weaver.monitor.springSecrity.config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DecodedRequestWrapper extends HttpServletRequestWrapper {
    private final String decodedURI;

    public DecodedRequestWrapper(HttpServletRequest request, String decodedURI) {
        super(request);
        this.decodedURI = decodedURI;
    }

    @Override
    public String getRequestURI() {
        return decodedURI;
    }
}
