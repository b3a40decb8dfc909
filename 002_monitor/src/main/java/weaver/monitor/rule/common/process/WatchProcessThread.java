/*
 * Guards an external process against running too long. watch resolves a timeout, then starts a
 * daemon thread that polls the process and destroys it once the timeout has passed. Per-message
 * timeouts come from a properties file read once at class load and keyed by the msg text.
 */
package weaver.monitor.rule.common.process;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.PropUtil;

/**
 * 监控外部进程运行时长，是否超时
 */
public class WatchProcessThread implements Runnable {
	
	private static final Logger logger = Logger.getLogger(WatchProcessThread.class);

	/**
	 * 检查间隔，2秒
	 */
	private static final long INTERVAL = 2L * 1000L;
	/**
	 * 默认10秒
	 */
	public static final long DEFAULT_TIMEOUT = 10L * 1000L;

	private Process process = null;
	/**
	 * 进程超时时间（毫秒）
	 */
	private long timeout = 0L;
	/**
	 * 开始时间
	 */
	private long startTime = 0L;
	/**
	 * 消息文本，用于打印日志
	 */
	private String msg = null;
	/**
	 * 日志输出对象
	 */
	private Logger logObj = null;
	
	/**
	 * Filled once in the static block. If the file is missing, its directory and an empty file are
	 * created first; an empty or unreadable file leaves this empty, so the timeout argument
	 * applies.
	 */
	private static Properties configCache = new Properties();
	static {
		try {
			File propFile = new File(RuntimeUtil.getMonitorAppConf(), "watchProcessOverTime.properties");
			if(!propFile.exists()){
                FileUtil.mkdir(propFile.getParent());
				try {
					propFile.createNewFile();
				} catch (Exception e) {
					logger.error("新建配置文件失败",e);
				}
                weaver.monitor.util.FileUtil.power(propFile);
			}
            configCache = PropUtil.getProperties(propFile);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	public WatchProcessThread(Process process, long timeout, String msg, Logger logObj) {
		this.process = process;
		this.timeout = timeout;
		this.msg = msg;
		this.logObj = logObj;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		try {
			startTime = System.currentTimeMillis();

			// The process is checked every two seconds, only after each sleep, so a timeout is
			// noticed up to two seconds late; for example, a 5000 ms timeout fires at the check
			// near 6 s.
			while (process != null) {
				Thread.sleep(INTERVAL);

				try {
					// exitValue throws IllegalThreadStateException while the process is still
					// running; a normal return means it has ended, and clearing the field stops
					// the loop.
					process.exitValue();
					process = null;
				} catch (IllegalThreadStateException e) {
					// 进程尚未结束
					if (System.currentTimeMillis() - startTime > timeout) {;
						logObj.warn("外部进程(" + msg + ")执行超时，强制终止...");
						process.destroy();
						process = null;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void watch(Process process, long timeout, String msg) {
		watch(process, timeout, msg, logger);
	}

	/**
	 * A timeout of -1 watches nothing. Another non-positive timeout becomes ten seconds, but a
	 * configured value for msg overrides both. A non-numeric entry is logged and the argument is kept.
	 */
	public static void watch(Process process, long timeout, String msg, Logger logObj) {
		// The -1 check and the ten-second default run before the config lookup, so a configured
		// value, even 0 or -1, is used as written; e.g. timeout 0 with msg mapped to 30000 watches
		// for 30 s.
		if (timeout <= 0L && timeout != -1L) {
			timeout = DEFAULT_TIMEOUT;
		}
		if (timeout == -1L) {
			return;
		}
		try {
			// 先尝试从配置文件获取超时时间，默认值为参数 timeout
			String confTimeout = configCache.getProperty(msg);
			if (StringUtils.isNotBlank(confTimeout)) {
				timeout = Long.parseLong(confTimeout.trim());
			}
		} catch (Exception e) {
			logger.error("配置错误",e);
		}

		Thread t = new Thread(new WatchProcessThread(process, timeout, msg, logObj));
		t.setDaemon(true);
		t.start();
	}
}
