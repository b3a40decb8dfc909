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
        String servletPath = request.getServletPath();
        String sanitizedServletPath = sanitizeServletPath(servletPath);

        return new FirewalledRequestWrapper(processedRequest, sanitizedServletPath);
    }

    private String sanitizeServletPath(String servletPath) {
        // Regular expression to match non-printable characters
        Pattern pattern = Pattern.compile("[^\\x20-\\x7E]+");

        // Remove non-printable characters from servletPath
        Matcher matcher = pattern.matcher(servletPath);
        String sanitizedServletPath = matcher.replaceAll("");

        return sanitizedServletPath;
    }

    private static class FirewalledRequestWrapper extends FirewalledRequest {
        private final String sanitizedServletPath;

        public FirewalledRequestWrapper(HttpServletRequest request, String sanitizedServletPath) {
            super(request);
            this.sanitizedServletPath = sanitizedServletPath;
        }

        @Override
        public String getServletPath() {
            return sanitizedServletPath;
        }

        @Override
        public void reset() {
            // Do nothing
        }
    }
}
