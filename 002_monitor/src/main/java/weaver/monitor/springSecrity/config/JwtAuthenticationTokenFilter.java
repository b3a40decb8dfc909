package weaver.monitor.springSecrity.config;

/**
 * The login token filter of the monitor's security chain. userNameCache holds the name of the
 * user whose request the current thread serves; WebSocketServer reads it to keep pushes of the
 * read-only user to its own log socket.
 */
public class JwtAuthenticationTokenFilter {

    public static final ThreadLocal<String> userNameCache = new ThreadLocal<>();
}
