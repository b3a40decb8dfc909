package weaver.monitor.springSecrity.config;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import weaver.monitor.log.Logger;
import weaver.monitor.springSecrity.UserDetailsServiceImpl;
import weaver.monitor.util.JwtUtil;

/**
 * The login token filter of the monitor's security chain. The token (JwtUtil) comes in the header
 * "token" or, where a header can't be set (links, websockets), in the parameter "token". A valid
 * token of an enabled user authenticates the request; without one the request stays anonymous and
 * the chain refuses it through AuthenticationEntryPointImpl unless its path is open.
 * userNameCache holds the name of the user whose request the current thread serves; WebSocketServer
 * reads it to keep pushes of the read-only user to its own log socket.
 */
@Component
public class JwtAuthenticationTokenFilter extends OncePerRequestFilter {

    private static final Logger log = Logger.getLogger(JwtAuthenticationTokenFilter.class);

    public static final ThreadLocal<String> userNameCache = new ThreadLocal<>();

    @Autowired
    private UserDetailsServiceImpl userDetailsService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String token = request.getHeader("token");
        if (StringUtils.isBlank(token)) {
            token = request.getParameter("token");
        }
        if (StringUtils.isBlank(token)) {
            filterChain.doFilter(request, response);
            return;
        }
        String userName;
        UserDetails loginUser;
        try {
            userName = JwtUtil.parseJWT(token).getSubject();
            loginUser = userDetailsService.loadUserByUsername(userName);
        } catch (Exception e) {
            // 非法或过期的token，按未登录处理
            log.warn("invalid token on {}: {}", request.getRequestURI(), e.getMessage());
            filterChain.doFilter(request, response);
            return;
        }
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(loginUser, null, loginUser.getAuthorities()));
        userNameCache.set(userName);
        try {
            filterChain.doFilter(request, response);
        } finally {
            userNameCache.remove();
        }
    }
}
