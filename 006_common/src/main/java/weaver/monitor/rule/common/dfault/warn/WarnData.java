/*
 * A warning check. WarningRule creates implementations by class name through a no-argument
 * constructor and calls getData for each machine, each server, or once.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 一个告警检查：按数据源与条件（告警项的阈值、machine_id 或 SERVERID 等）取数据；null 或空表示没有告警数据
 */
public interface WarnData {

    WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions);
}
