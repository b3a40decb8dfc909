/*
 * Loads monitor.properties from the classpath once into a Properties object and answers key
 * lookups and environment checks from it. getInstance hands out a shared instance created lazily
 * by the Holder class. The public constructor and the setter can replace the loaded Properties,
 * and every later getValueOf or environment check reads whichever object is current.
 */
package weaver.monitor.env;

import java.io.InputStream;
import java.util.Properties;

/**
 * <b>Function: </b> 环境参数配置类 monitor.properties
 */
public class MonitorProperties {
    /**
     * 监视器当前的运行环境
     */
    private Properties monitorEnvProperties = new Properties();
    private static final String MONITOR_ENV = "monitor.env";
    private static final String MONITOR_ENV_DEV = "dev";
    private static final String MONITOR_ENV_PROD = "prod";
    private static final String MONITOR_ENV_TEST = "test";

    private static class Holder {
        private static final MonitorProperties helper = new MonitorProperties();
    }

    public static MonitorProperties getInstance() {
        return Holder.helper;
    }

    public MonitorProperties() {
        InputStream reloadInput = null;
        try {
            // If the resource is missing, getResourceAsStream returns null and load throws. The
            // exception is printed and the properties stay empty.
            reloadInput = MonitorProperties.class.getClassLoader().getResourceAsStream("monitor.properties");
            monitorEnvProperties.load(reloadInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Properties getMonitorEnvProperties() {
        return monitorEnvProperties;
    }

    public void setMonitorEnvProperties(Properties monitorEnvProperties) {
        this.monitorEnvProperties = monitorEnvProperties;
    }

    public String getValueOf(String key) {
        return monitorEnvProperties.getProperty(key);
    }

    public boolean isDEV() {
        // The stored value is the receiver of equals, so when monitor.env is absent getValueOf
        // returns null and this call throws NullPointerException. isPROP and isTEST behave the
        // same way.
        return getValueOf(MONITOR_ENV).equals(MONITOR_ENV_DEV);
    }

    public boolean isPROP() {
        return getValueOf(MONITOR_ENV).equals(MONITOR_ENV_PROD);
    }

    public boolean isTEST() {
        return getValueOf(MONITOR_ENV).equals(MONITOR_ENV_TEST);
    }
}
