package weaver.monitor.rule.common.cluster;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;
import weaver.monitor.util.IPUtil;

/**
 * The intranet ip this node uses.
 */
public class AppClusterConfig {

    private static final Logger logger = Logger.getLogger(AppClusterConfig.class);

    private static final AppClusterConfig INSTANCE = new AppClusterConfig();

    private String LOCAL_INTRANET_IP_USE;

    public static AppClusterConfig getInstance() {
        return INSTANCE;
    }

    public String getLOCAL_INTRANET_IP_USE() {
        if (LOCAL_INTRANET_IP_USE == null) {
            loadLocalIp(true);
        }
        return LOCAL_INTRANET_IP_USE;
    }

    /**
     * The ip set by hand (setting "setting-ip") wins; else the first site-local address of an up,
     * non-loopback interface, else its first address (IPv6 when useipv6=1, IPv4 otherwise); the
     * loopback address only when allow127.
     */
    public String loadLocalIp(boolean allow127) {
        String ip = MonitorSettingManager.getInstance().getSetting(MonitorSettingsName.IP_BEEN_SET);
        if (StringUtils.isBlank(ip)) {
            ip = findInterfaceIp();
        }
        if (ip == null && allow127) {
            ip = IPUtil.useIpv6() ? "::1" : "127.0.0.1";
        }
        LOCAL_INTRANET_IP_USE = ip;
        logger.info("local intranet ip: {}", ip);
        return ip;
    }

    private String findInterfaceIp() {
        Class<? extends InetAddress> family = IPUtil.useIpv6() ? Inet6Address.class : Inet4Address.class;
        String first = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!family.isInstance(address) || address.isLinkLocalAddress()) {
                        continue;
                    }
                    String ip = address.getHostAddress().split("%")[0];
                    if (address.isSiteLocalAddress()) {
                        return ip;
                    }
                    if (first == null) {
                        first = ip;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("list network interfaces failed", e);
        }
        return first;
    }
}
