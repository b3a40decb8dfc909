/*
 * Applies pending rule changes on a schedule. Each run drains RuleRecorder's queue of rule records
 * and asks the recorder whether each record is an addition, update or removal compared with the
 * rules currently in force. It then passes the record to RuleEngine and updates the recorder's set
 * of current rules. Its name, timing, priority, type, version and validity come from
 * core.loadRule.* properties injected by Spring.
 */
package weaver.monitor.rule.scan;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Action;
import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.core.RuleDependency;
import weaver.monitor.core.RuleEngine;
import weaver.monitor.core.RuleInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.env.EnvRuleLoader;
import weaver.monitor.env.MonitorProperties;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.Executable;
import weaver.monitor.rule.SimpleScheduleExecutable;

/**
 * 
 * 加载由扫描器扫描到的正式部署目录中所有Jar包中的可调度规则.<br>
 *
 */
@Component
public class LoaderRule implements SimpleScheduleExecutable {
	private Logger log = Logger.getLogger(LoaderRule.class);

	private static MonitorProperties monitorProperties = MonitorProperties.getInstance();
	private RuleRecorder ruleRecorder = RuleRecorder.getInstance();

	@Autowired
	private RuleEngine ruleEngine;

	/**
	 * The id is the fully qualified class name, so it stays fixed whatever name is configured.
	 */
	private String id = LoaderRule.class.getName();

	@Value("${core.loadRule.name}")
	private String name;

	@Value("${core.loadRule.timeout}")
	private long timeout;

	@Value("${core.loadRule.priority}")
	private String priority;

	@Value("${core.loadRule.ruleType}")
	private String ruleType;

	@Value("${core.loadRule.interval}")
	private long interval;

	@Value("${core.loadRule.delay}")
	private long delay;

	@Value("${core.loadRule.version}")
	private String version;

	@Value("${core.loadRule.valid}")
	private boolean valid;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	private static EnvRuleLoader envRuleLoader = EnvRuleLoader.getInstance();

	@PostConstruct
	private void init() {
		log.info("LoaderRule init start.");

		log.info("LoaderRule init end.");
	}

	/**
	 * 规则加载核心方法
	 */
	@Override
	public void process() {
		try {
			log.debug("LoaderRule process start.");

			// Loops until the queue returns null, so a single run applies every pending record
			// rather than one per interval.
			while (true) {
				//消费规则队列中等待处理的规则数据(如没有，则返回null)
				RuleInfo ruleInfo = ruleRecorder.comsumeToUpdateRule();
				if (ruleInfo == null) {
					//规则队列中已没有待处理的规则，结束本次处理
					return;
				}
				//停止加载开关触发(需要重启)
				if ("1".equals(MonitorConfig.getProperty("envInvalid", "0"))) {
					// The stop switch is read on every pass after a record has been taken, so
					// setting envInvalid to "1" ends the run before that record reaches the
					// engine.
					log.info("env is invalid, quit load schedule rule...");
					return;
				}
				//获取当前加载的规则与上次加载的规则的规则差异，判断本规则的处理动作是 新增、更新、卸载
				Action action = ruleRecorder.getActionCompareToCurrentRule(ruleInfo);
				log.info("ruleInfo:" + ruleInfo.getName() + ";getRuleId:" + ruleInfo.getRuleId() + ":action:" + action);

				//如果规则不需要更新则跳过
				if (action != Action.NONE) {

					//处理规则队列中的规则
					ruleEngine.handleRule(ruleInfo, action);
					// The recorder's current set is updated only after handleRule returns, so if
					// the engine throws, the record is not recorded as current and the outer catch
					// ends the run.
					if (action == Action.DELETE) {
						//处理完删除操作后，需要从当前生效规则里面去除
						ruleRecorder.removeCurrentScheRule(ruleInfo);
					} else {
						//处理完新增或更新操作后，需要同步记录到当前生效的规则里面去
						ruleRecorder.addCurrentScheRule(ruleInfo);
					}
				}
			}
		} catch (Throwable t) {
			// Throwable is caught so that any failure, Errors included, is only logged and does
			// not leave process; records not yet taken remain for a later run.
			log.error("规则加载异常", t);
		}
	}

	@Override
	public Priority getPriority() {
		return Priority.toPriority(priority, Priority.DEFALUT_LEVEL);
	}

	public RuleType getRuleType() {
		return RuleType.toRuleType(ruleType, RuleType.CORE);
	}

	@Override
	public long getDelay() {
		return delay;
	}

	public String getVersion() {
		return version;
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public long getInterval() {
		return interval;
	}

	/**
	 * Returns null rather than an empty list, so callers must check for null.
	 */
	public List<Executable> getDependentRules() {
		return null;
	}

	public List<RuleDependency> getRuleDependencies() {
		return null;
	}
}
