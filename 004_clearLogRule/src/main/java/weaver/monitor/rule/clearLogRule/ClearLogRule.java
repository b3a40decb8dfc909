/*
 * Runs on a cron schedule and clears server logs for each enabled log-clearing setting in the
 * database. For each setting, it checks whether the stored next clear time is due. If so, it hands
 * the setting's path, file name and range to ClearLogHelper to delete old logs. It then works out
 * a new next clear time from the check cycle, sets it to the configured hour and minute, and
 * writes it back to the same row.
 */
package weaver.monitor.rule.clearLogRule;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.weaver.common.lndevops.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

public class ClearLogRule extends CronScheduleRuleTemplate {

	/**
	 * Fetched from the Spring context when the rule is constructed, so that context must already
	 * be running when this class is created.
	 */
	ServerLogManagerMapper serverLogManagerMapper = (ServerLogManagerMapper) SpringContextUtil
			.getBean(ServerLogManagerMapper.class);

	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private MonitorAgentService server = new MonitorAgentService();

	@Override
	public void process() {
		clear();
	}

	public void clear() {
		System.out.println("开始定时清理");
		LogUtil.writeLog("ClearMonitorLog", "", "开始定时清理");
		//清理记录的当前时间
		Long now = System.currentTimeMillis();
		//清理服务器设置
		QueryWrapper<ServerLogManager> queryWrapper = new QueryWrapper<>();
		// Only rows with enable = 1 are loaded; disabled settings are never cleared or
		// rescheduled.
		queryWrapper.eq("enable", 1);

		List<ServerLogManager> serverLogManagers = serverLogManagerMapper.selectList(queryWrapper);
		for (ServerLogManager serverLogManager : serverLogManagers) {
			//下一次清理时间
			java.util.Date nextClear = serverLogManager.getNextClearTime();
			// A row whose next clear time is null is treated as due now, so it gets a next clear
			// time stored below.
			Long nextClearTime = nextClear == null ? now : nextClear.getTime();
			//清理周期
			String checkCycle = serverLogManager.getCheckCycle();
			String machineId = serverLogManager.getMachineId();
			serverLogManager.getClearTime();
			//清理几号数据
			String clearTimeRange = serverLogManager.getClearTimeRange();
			//清理文件
			String fileName = serverLogManager.getFileName();
			String logPath = serverLogManager.getLogPath();

			LogUtil.writeLog("ClearMonitorLog", "", "判断是否开始清理");
			//到期清理
			if (now >= nextClearTime-1000*60*10 || "1".equals(System.getProperty("testDleLog"))) {
				LogUtil.writeLog("ClearMonitorLog", "", "准备开始定时清理");
				System.out.println("准备开始定时清理");
				//需要清理日志的日期差
				Long timeDiff = ClearLogHelper.parseTimeDiff(clearTimeRange, now, false);
				//开始清理
				ClearLogHelper.doClearLog(serverLogManager, machineId, clearTimeRange, fileName, logPath, timeDiff, false);
				//计算下一次清理时间和周期差
				Long newNextClearTime = ClearLogHelper.parseTimeDiff(checkCycle, now, true);
				//更新至数据库
				Calendar setCalendar = TimeUtil.getCalendar(serverLogManager.getClearTime(), "HH:mm");
				// Only the hour and minute come from the configured clear time, so a computed time
				// of 14:37:20 with clear time "02:30" becomes 02:30:20 on the same day.
				int sethour = setCalendar.get(Calendar.HOUR_OF_DAY);
				int setminute = setCalendar.get(Calendar.MINUTE);
				Calendar nextClearCalendar = Calendar.getInstance();
				nextClearCalendar.setTime(new Date(newNextClearTime));
				nextClearCalendar.set(Calendar.HOUR_OF_DAY, sethour);
				nextClearCalendar.set(Calendar.MINUTE, setminute);
				serverLogManager.setNextClearTime(nextClearCalendar.getTime());
				// Saving the new next clear time keeps later runs from clearing this row again
				// until the new time is close.
				serverLogManagerMapper.updateById(serverLogManager);
			}
		}

	}

	private EventInfo buildEvent(String ip, String serverName) {
		// Builds an event stamped with the current time, using the rule's name as cluster id and
		// event name, and a description starting with the given server name.
		EventInfo eventInfo = new EventInfo();
		eventInfo.setInfoTime(new Date());
		eventInfo.setClusterId("ClearLogRule");
		eventInfo.setVersion("0.0.1");
		eventInfo.setEventName("ClearLogRule");
		eventInfo.setResult(1);
		eventInfo.setEventType(1);
		eventInfo.setEventDesc(serverName + "定时清理日志完成");
		eventInfo.setProblemGroup(0);
		eventInfo.setSignature(null);
		eventInfo.setEventFilePath(null);
		eventInfo.setIp(ip);
		eventInfo.setServername(serverName);
		return eventInfo;
	}
}
