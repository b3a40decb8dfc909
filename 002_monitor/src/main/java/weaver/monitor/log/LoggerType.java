/*
 * Lists the named log categories. Each constant carries the logger name that getName returns, for
 * code that creates typed loggers. For example, the exec session classes log under
 * CONTAINER_OPERATION.
 */
package weaver.monitor.log;

public enum LoggerType {
	NETTY_LOGGER("NettyLogger"),WARN_LOGGER("WarnLogger"),H2_LOGGER("H2Logger"),
	SCAN_APP_LOGGER("SCANAppLogger"),DELETE_FILE_LOGGER("DeleteFileLogger"),MONITOR_SQL_LOGGER("MonitorSqlLogger"),
	MONITOR_POOL_LOGGER("MonitorPoolLogger"),MONITOR_MEM_LOGGER("MonitorMemLogger"),INSTALL_LOGGER("InstallLogger"),
	/**
	 * A name does not always match its constant: SPLIT_SQL_LOGGER maps to "SqlLogger".
	 */
	UPGRADE_LOGGER("UpgradeLogger"), SPLIT_SERVER_LOGGER("SplitServerLogger"),SPLIT_SQL_LOGGER("SqlLogger"),
	SPLIT_SERVER_SQL_LOGGER("SplitServerSqlLogger"),
	BACKUP_MONITOR_LOGGER("BackupMonitorLogger"),
	MERGE_SERVER_LOGGER("MergeServerLogger"),REMERGE_SERVER_LOGGER("RemergeServerLogger"),
	REMERGE_SQL_LOGGER("RemergeSqlLogger"),COMMON_DETECT_LOGGER("CommonDetectLogger"),NACOS_CONFIG_LOGGER("NacosConfigLogger"),
	SERVER_OPERATION("serverOperationLogger"),
	EVENT_LOGGER("EventLogger"),
	CONTAINER_OPERATION("containerOperationLogger"),
	REPAIR_CHARSET("repairCharSetLogger"),
	HTTP_POOL_MONITOR("httpMonitor"),
	ES_SEARCH("esSearchLogger"),
	CREATE_SERVER("createServerLogger"),
	AI_CHAT_LOGGER("aiChatLogger")
	;

	/**
	 * Set once by the constructor, and only read through getName.
	 */
	private String name;
	
	LoggerType(String name){
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
}
