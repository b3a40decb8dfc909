package weaver.monitor.util;

import java.util.regex.Matcher;

import weaver.monitor.core.PlatformConfigHelper;

public class IPUtil {

    /**
     * True when install.properties sets useipv6=1.
     */
    public static boolean useIpv6() {
        return "1".equals(PlatformConfigHelper.useipv6);
    }

    /**
     * An IPv6 address in brackets, as it stands in a URL ("::1" gives "[::1]"); others unchanged.
     */
    public static String formatIpWithUrl(String ip) {
        if (ip == null || !ip.contains(":") || ip.startsWith("[")) {
            return ip;
        }
        return "[" + ip + "]";
    }

    /**
     * Replaces every "ip:port" (IPv4, or bracketed IPv6) in content with replacement.
     */
    public static String replaceIpPort(String content, String replacement) {
        return content.replaceAll("(\\d{1,3}(\\.\\d{1,3}){3}|\\[[0-9a-fA-F:.]+\\]):\\d{1,5}", Matcher.quoteReplacement(replacement));
    }
}
