/*
 * Appends timestamped business log lines to daily files under the monitor root's app/log
 * directory, with one subfolder for error and one for info. writeBizLog does the formatting, picks
 * the path and appends to the file. writeErrorLog and writeInfoLog build a message and pass it on
 * with a null template, so the finished text is not formatted a second time.
 */
package weaver.monitor.util;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

import weaver.monitor.common.RuntimeUtil;

public class LoggerUtil {

	static String ROOT_PATH = FilenameUtils.separatorsToUnix(RuntimeUtil.E_MONITOR_ROOT_PATH);

	static String BIZ_LOG = ROOT_PATH + File.separator + "app" + File.separator + "log" + File.separator;

	public static void writeBizLog(String type, String template, Object... agrs) {

		if (StrUtil.isEmpty(type)) throw new IllegalArgumentException("日志类型不能为空");

		String message;
		// An empty template joins the arguments with commas, so args "a" and 1 give "a,1";
		// otherwise the {} placeholders in the template are filled in order.
		if (StrUtil.isEmpty(template)) {
			message = ArrayUtil.join(agrs, ",");
		} else {
			message = StrUtil.format(template, agrs);
		}

		message = "[" + DateUtil.now() + "] " + message;
		String logPath = null;
		if ("error".equalsIgnoreCase(type)) {
			String format = DateUtil.format(new Date(), "yyyy-MM-dd");
			logPath = BIZ_LOG + "error" + File.separator + "error_" + format + ".log";
		}
		if ("info".equalsIgnoreCase(type)) {
			String format = DateUtil.format(new Date(), "yyyy-MM-dd");
			logPath = BIZ_LOG + "info" + File.separator + "info_" + format + ".log";
		}

		// Only "error" or "info", in any letter case, picks a path; any other type ends here with
		// an exception.
		if (StrUtil.isEmpty(logPath)) throw new IllegalArgumentException();

		// touch creates the file and any missing parent folders before the append.
		cn.hutool.core.io.FileUtil.touch(logPath);

		cn.hutool.core.io.FileUtil.appendString(message + System.lineSeparator(), logPath, StandardCharsets.UTF_8);

	}

	public static void writeErrorLog(Exception e, String template, Object... agrs) {

		String message;
		if (StrUtil.isEmpty(template)) {
			message = ArrayUtil.join(agrs, ",");
		} else {
			message = StrUtil.format(template, agrs);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(baos));
		String exception = baos.toString();
		// Passing a null template sends the message and stack trace through unchanged, so braces
		// inside the trace stay literal.
		writeBizLog("error", null, message + System.lineSeparator() + exception);

	}

	public static void writeErrorLog(Exception e, String message) {

		writeErrorLog(e, null, message);
	}

	public static void writeInfoLog(String template, Object... agrs) {
		String message;
		if (StrUtil.isEmpty(template)) {
			message = ArrayUtil.join(agrs, ",");
		} else {
			message = StrUtil.format(template, agrs);
		}

		writeBizLog("info", null, message);

	}

	public static void writeInfoLog(String message) {

		writeInfoLog(null, message);
	}

}
