package weaver.monitor.springSecrity.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.FirewalledRequest;
import org.springframework.security.web.firewall.RequestRejectedException;

public class CustomHttpFirewall extends DefaultHttpFirewall {

    @Override
    public FirewalledRequest getFirewalledRequest(HttpServletRequest request) throws RequestRejectedException {
        FirewalledRequest processedRequest = super.getFirewalledRequest(request);

        // Remove non-printable characters from the servletPath
        return new FirewalledRequestWrapper(processedRequest);
    }

    private static String sanitizeServletPath(String servletPath) {
        // Regular expression to match non-printable characters
        Pattern pattern = Pattern.compile("[^\\x20-\\x7E]+");

        // Remove non-printable characters from servletPath
        Matcher matcher = pattern.matcher(servletPath);
        String sanitizedServletPath = matcher.replaceAll("");

        return sanitizedServletPath;
    }

    private static class FirewalledRequestWrapper extends FirewalledRequest {

        public FirewalledRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getServletPath() {
            // read each time: a forward (to a view's JSP) changes the servlet path of the request beneath
            return sanitizeServletPath(super.getServletPath());
        }

        @Override
        public void reset() {
            // Do nothing
        }
    }
}
