package weaver.monitor.bean;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * The placeholder configurer of the monitor's Spring context (spring/applicationContext.xml).
 * Before resolving, it sets the monitor's system properties that are not set yet; after resolving, it
 * publishes every setting it loaded as a system property (unless one of that name is already set),
 * so that code outside Spring reads the same values, e.g. core.scanRule.scannedPath.
 */
public class MonitorPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) {
        try {
            initSystemProp();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.processProperties(beanFactory, props);
        PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", ":", true);
        for (String key : props.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, helper.replacePlaceholders(props.getProperty(key),
                        name -> System.getProperty(name, props.getProperty(name))));
            }
        }
    }

    /**
     * Sets webapp.root, the exploded web application that holds WEB-INF/classes with this class,
     * unless it is already set, and the directories under it: configFilePath (config),
     * ruleDataFilePath (ruleData) and upgradeFilePath (upgrade), creating them.
     */
    public static void initSystemProp() throws IOException {
        String root = System.getProperty("webapp.root");
        if (root == null) {
            try {
                File classes = new File(MonitorPropertyPlaceholderConfigurer.class.getProtectionDomain()
                        .getCodeSource().getLocation().toURI());
                root = classes.getParentFile().getParentFile().getCanonicalPath();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            System.setProperty("webapp.root", root);
        }
        setDir("configFilePath", new File(root, "config"));
        setDir("ruleDataFilePath", new File(root, "ruleData"));
        setDir("upgradeFilePath", new File(root, "upgrade"));
    }

    private static void setDir(String key, File dir) throws IOException {
        if (System.getProperty(key) == null) {
            dir.mkdirs();
            System.setProperty(key, dir.getCanonicalPath());
        }
    }
}
