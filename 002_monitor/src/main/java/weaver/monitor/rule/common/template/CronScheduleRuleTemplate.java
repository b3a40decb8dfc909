package weaver.monitor.rule.common.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Properties;

import org.quartz.CronExpression;

import weaver.monitor.common.Priority;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduledExecutable;

/**
 * Base of the cron-scheduled rules of a rule package. The schedule comes from the package's
 * rule.properties (the directory of the jar holding the rule class): "&lt;class name&gt;.cronExpression",
 * ".priority", ".delay" and ".timeout" (milliseconds); without them every ten minutes, default
 * priority, no delay, one minute timeout.
 */
public abstract class CronScheduleRuleTemplate implements CronScheduledExecutable {

    private static final Logger log = Logger.getLogger(CronScheduleRuleTemplate.class);

    public static final String DEFAULT_CRON = "0 0/10 * * * ?";

    private final Properties ruleProperties = readRuleProperties();

    @Override
    public abstract void process();

    @Override
    public CronExpression getCronExpression() {
        String cron = getSetting("cronExpression", DEFAULT_CRON);
        try {
            return new CronExpression(cron);
        } catch (ParseException e) {
            log.warn("invalid cronExpression of {}: {}", getClass().getName(), cron);
            try {
                return new CronExpression(DEFAULT_CRON);
            } catch (ParseException never) {
                throw new IllegalStateException(never);
            }
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.toPriority(getSetting("priority", null), Priority.DEFALUT_LEVEL);
    }

    @Override
    public long getDelay() {
        return Long.parseLong(getSetting("delay", "0"));
    }

    @Override
    public long getTimeout() {
        return Long.parseLong(getSetting("timeout", "60000"));
    }

    private String getSetting(String name, String defaultValue) {
        String value = ruleProperties.getProperty(getClass().getName() + "." + name);
        return value == null ? defaultValue : value.trim();
    }

    /**
     * The rule.properties beside the jar (or classes directory) the rule class was loaded from;
     * empty when there is none.
     */
    private Properties readRuleProperties() {
        Properties prop = new Properties();
        try {
            File location = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            File file = new File(location.getParentFile(), "rule.properties");
            if (file.isFile()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    prop.load(reader);
                }
            }
        } catch (Exception e) {
            log.warn("can not read rule.properties of {}: {}", getClass().getName(), e.toString());
        }
        return prop;
    }
}
