/*
 * Turns JVM system properties into the monitor's runtime paths and settings, almost all built by
 * appending fixed subfolders to webapp.root. The static block runs first on class load and fills
 * in system properties when webapp.root is unset, so every later path call depends on it. Some
 * getters cache their path in a static field on first use and create the directory then. The Resin
 * version flags cache a single read of MonitorConfig.
 */
package weaver.monitor.common;

import java.io.File;

import weaver.monitor.bean.MonitorPropertyPlaceholderConfigurer;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.util.UtilFile;

/**
 * 
 * @Description: 功能说明：应用运行时参数
 */
public class RuntimeUtil {

	private static String cmd_path = null;

	private static String pstools_path = null;
	private static Boolean isResin2 = null; //是否是resin2
	private static Boolean isResin3 = null; //是否是resin3

	private static String dump_path = null;
	private static String thread_path = null;
	private static String scanJavaCmdInfo;
	/**
	 * Assigned only in the static block, from UtilFile.subDirPath applied to webapp.root; it stays
	 * null if that block throws.
	 */
	public static String E_MONITOR_ROOT_PATH;
	
	static {
		try {
			String webappsDir = System.getProperty("webapp.root");
			if(webappsDir == null){
				// Called only when webapp.root is missing. If the property is still unset
				// afterwards, the concatenated paths below start with "null".
				MonitorPropertyPlaceholderConfigurer.initSystemProp();
			}
			E_MONITOR_ROOT_PATH = UtilFile.subDirPath(RuntimeUtil.getWebAppRootPath());
		} catch (Exception e) {
			// Errors are printed and swallowed, so class loading still succeeds.
			System.out.println("RuntimeUtil init error!");
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取应用运行根路径
	 * @return
	 */
	public static String getWebAppRootPath(){
		return System.getProperty("webapp.root");
	}

	/**
	 * 获取扩展配置文件 路径
	 * @return
	 */
	public static String getExtConfigFilePath(){
		return System.getProperty("configFilePath");
	}

	/**
	 * 获取 规则ruleData 路径
	 * @return
	 */
	public static String getRuleDataFilePath(){
		return System.getProperty("ruleDataFilePath");
	}

	/**
	 * 获取 升级文件 路径
	 * @return
	 */
	public static String getUpgradeFilePath(){
		return System.getProperty("upgradeFilePath");
	}

	/**
	 * @return ansible任务目录
	 */
	public static String getAnsibleConfPath(){
		return getMonitorAppConf() + "/ansible";
	}

	/**
	 * @return 应用目录打包目录
	 */
	public static String getAroundConfPath(){
		return getMonitorAppConf() + "/around";
	}

	/**
	 * Joins with File.separator, e.g. root/splitServer/package on Unix, while the log helpers
	 * hard-code "/".
	 */
	public static String getSplitServerPath(){return getWebAppRootPath()+ File.separator +"splitServer"+File.separator+"package";}

	/**
	 * A missing or non-numeric oriResinJmxPort, e.g. "abc", falls back to 9010.
	 */
	public static int getOriResinJmxPort() {
		try {
			String port = System.getProperty("oriResinJmxPort");
			if (port == null) {
				return 9010;
			}
			return Integer.parseInt(port);
		} catch (Exception e) {
			return 9010;
		}
	}

	/**
	 * 获取日志根路径
	 * @return
	 */
	public static String getLogRootPath(){
		return getWebAppRootPath() + "/log";
	}

	/**
	 * 获取 系统日志路径
	 * @return
	 */
	public static String getAppLogPath(){
		return getLogRootPath() + "/app";
	}

	/**
	 * 获取 自定义日志路径
	 * @return
	 */
	public static String getCustomLogPath(){
		return getLogRootPath() + "/custom";
	}

	/**
	 * 获取 待传输 日志 路径
	 * @return
	 */
	public static String getToSubmitLogPath(){
		return getLogRootPath() + "/toSubmit";
	}

	/**
	 * 获取 已传输 日志 路径
	 * @return
	 */
	public static String getSubmitedLogPath(){
		return getLogRootPath() + "/submit";
	}

	public static String getCmdPath(){
		// Computed and created on the first call only; later calls return the cached string
		// without checking the directory again.
		if(cmd_path==null){
			cmd_path = getWebAppRootPath() + "/cmd";
			File cmdDir = new File(cmd_path);
			if(!cmdDir.isDirectory()){
				cmdDir.mkdirs();
			}
		}
		return cmd_path;
	}
	
	public static String getPstoolsPath(){
		if(pstools_path==null){
			// Cached like getCmdPath, but the directory is never created.
			pstools_path = getWebAppRootPath() + "/PSTools";
		}
		return pstools_path;
	}

	public static boolean isResin2() {
		try {
			if (isResin2 == null) {
				// Reads ecologyServerVersion once: "3.0" gives false here and true in isResin3. A
				// missing or non-String value throws inside the try, and the false stored by the
				// catch is then kept for later calls.
				isResin2 = ((String) MonitorConfig.getProperty("ecologyServerVersion")).startsWith("2");
			}
		} catch (Exception e) {
			isResin2 = false;
		}
		return isResin2;
	}

	public static boolean isResin3() {
		try {
			if (isResin3 == null) {
				isResin3 = ((String) MonitorConfig.getProperty("ecologyServerVersion")).startsWith("3");
			}
		} catch (Exception e) {
			isResin3 = false;
		}
		return isResin3;
	}

	public static String getDumpDirPath(){
		if(dump_path==null){
			dump_path = getWebAppRootPath() + "/data/dump";
			File dumpDir = new File(dump_path);
			if(!dumpDir.isDirectory()){
				dumpDir.mkdirs();
			}
		}
		return dump_path;
	}

	public static String getThreadInfoPath(){
		if(thread_path==null){
			thread_path = getWebAppRootPath() + "/data/thread";
			File dumpDir = new File(thread_path);
			if(!dumpDir.isDirectory()){
				dumpDir.mkdirs();
			}
		}
		return thread_path;
	}

	public static String getMonitorPath() {
		// Parent folder of webapp.root; null when the root has no parent.
		File file = new File(RuntimeUtil.getWebAppRootPath());
		return file.getParent();
	}
	/**
	 * Gives the same path as getMonitorAppConf.
	 */
	public static String getMonitorConf(){
		return RuntimeUtil.getWebAppRootPath() +File.separator+ "config";
	}
	public static String getAppDownLoadPath() {
		return RuntimeUtil.getWebAppRootPath() + File.separator + "download";
	}
	public static String getAppDataPath() {
		return RuntimeUtil.getWebAppRootPath() + File.separator + "data";
	}
	public static String getMonitorAppConf(){
		return RuntimeUtil.getWebAppRootPath() + File.separator+ "config";
	}
	public static String getScanConfig(){
		return RuntimeUtil.getWebAppRootPath() + File.separator+ "scanRule";
	}

	public static String getScanJavaCmdInfo() {
		return scanJavaCmdInfo;
	}

	/**
	 * No default is set, so getScanJavaCmdInfo returns null until this runs.
	 */
	public static void setScanJavaCmdInfo(String scanJavaCmdInfo) {
		RuntimeUtil.scanJavaCmdInfo = scanJavaCmdInfo;
	}
}
