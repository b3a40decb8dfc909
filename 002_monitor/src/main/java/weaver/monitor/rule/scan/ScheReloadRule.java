/*
 * Spring component whose rule settings all come from core.reloadRule properties. It parses the
 * cron text lazily into a cached expression and falls back to a weekly default when parsing fails.
 * Its process step logs begin and end messages, and any Throwable is logged as an error instead of
 * escaping the call.
 */
package weaver.monitor.rule.scan;

import java.text.ParseException;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduledExecutable;

/**
 * 
 *  扫描规则
 *   定时加载规则相关信息
 */
@Component
public class ScheReloadRule implements CronScheduledExecutable {

	private static final Logger log = Logger.getLogger(ScheReloadRule.class);

	/**
	 * The identifier is the fully qualified class name, not a configured value.
	 */
	private String id = ScheReloadRule.class.getName();
	@Value("${core.reloadRule.disable}")
	private boolean disable;
	@Value("${core.reloadRule.timeout}")
	private long timeout;
	@Value("${core.reloadRule.priority}")
	private String priority;
	@Value("${core.reloadRule.delay}")
	private long delay;
	@Value("${core.reloadRule.cronExpression}")
	private String cronExpressionTxt;
	@Value("${core.reloadRule.version}")
	private String version;
	@Value("${core.reloadRule.valid}")
	private boolean valid;
	@Value("${core.reloadRule.name}")
	private String name;
	@Value("${core.reloadRule.ruleType}")
	private String ruleType;

	private CronExpression cronExpression;

	public static final int DEFAUL_TIMEOUT = 10 * 1000;
	public static final Priority DEFAUL_PRIORITY = Priority.DEFALUT_LEVEL;
	public static final int DEFAUL_DELAY = 0;

	/**
	 * 配置的表达式无法解析时使用：每周最后一天 5:30
	 */
	protected static CronExpression DEFAULT_CRON_EXPRESSION;
	static {
		// The CronExpression constructor throws a checked ParseException, so the static
		// initializer has to catch it.
		try {
			DEFAULT_CRON_EXPRESSION = new CronExpression("0 30 5 ? * L");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void process() {
		try {
			log.info("schedule reload rules begin...");
			log.info("schedule reload rules end...");
		} catch (Throwable e) {
			log.error("定时重新加载规则异常", e);
		}
	}

	@Override
	public String toString() {
		return "ScheReloadRule [timeout=" + timeout + ", priority=" + priority + ", delay=" + delay + ", cronExpression=" + cronExpressionTxt + "]";
	}

	@Override
	public Priority getPriority() {
		// Converts the configured text into a Priority, passing DEFAUL_PRIORITY as the default
		// argument to the conversion.
		return Priority.toPriority(priority, DEFAUL_PRIORITY);
	}

	@Override
	public long getDelay() {
		return delay;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public RuleType getRuleType() {
		return RuleType.toRuleType(ruleType, RuleType.CORE);
	}

	public String getVersion() {
		return version;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isDisable() {
		return disable;
	}

	/**
	 * Lets callers override the injected disable flag at runtime, and isDisable then returns the
	 * latest value.
	 */
	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	@Override
	public CronExpression getCronExpression() {
		// Parses the cron text on the first call and caches the result, so later calls return the
		// same object without parsing again.
		if (cronExpression == null) {
			try {
				return cronExpression = new CronExpression(cronExpressionTxt);
			} catch (ParseException e) {
				// On a parse error the default expression is cached instead, so invalid text is
				// parsed and logged only once.
				cronExpression = DEFAULT_CRON_EXPRESSION;
				log.info("cronExpressionTxt" + cronExpressionTxt);
				e.printStackTrace();
			}
		}
		return cronExpression;
	}

}
