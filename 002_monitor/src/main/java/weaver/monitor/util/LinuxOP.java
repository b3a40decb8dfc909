package weaver.monitor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;

public class LinuxOP {

	/**
	 * 获取jdk
	 * 
	 * @param pid PID
	 * @return jdk路径
	 */
	public static String getJdkPath(String pix, String pid) {
		return psPid(pix, pid,7);
	}
	/**
	 * 获取父进程PID
	 * 
	 * @param pid PID
	 * @return 父进程PID
	 */
	public static String getWpid(String pix, String pid) {
		return psPid(pix, pid,2);
	}

	/**
	 * Returns the whitespace-separated column at index from the first ps line that does not
	 * contain "grep" and whose PID column equals pid. In ps -ef output, index 2 is PPID and index 7 is the start of CMD. Returns
	 * null for an empty or "null" pid, when no line is left, or on any exception.
	 */
	public static String psPid(String pix,String pid ,int index) {
		try {
			if("".equals(pid)||"null".equals(pid)) return null;
			String shellPath = RuntimeUtil.E_MONITOR_ROOT_PATH + "/app/cmd/"+pix+"_ps_ef_grep_pid.sh";
			// The pid is single-quoted so it reaches grep as one literal word. "--" stops a value
			// starting with "-" from being read as a grep option.
			String runp = "ps -ef|grep -- "+shellQuote(pid);
			UtilShell.getInstance().buildShellFile(runp, shellPath);
			List<String> cmds = new ArrayList<String>();
			cmds.add("sh");
			cmds.add(shellPath);
			// doLinuxShell joins the output lines with this marker, and the split below relies on
			// it.
			String lineS = "@";//换行符
			String result = UtilShell.getInstance().doLinuxShell(cmds, null, lineS, 3000L, "ps -ef|grep pid");
			List<String> reslist = Arrays.asList(result.split(lineS));
			for (String line : reslist) {
				// This drops the grep process itself, which always matches its own pattern.
				if (line.contains("grep")) {
					continue;
				}
				List list = new ArrayList(Arrays.asList(line.trim().split("\\s+")));
				// Only a line whose PID column equals pid is used. A short line
				// throws IndexOutOfBounds, which the catch turns into null.
				if (list.size() < 2 || !pid.equals(list.get(1))) {
					continue;
				}
				return (String) list.get(index);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String shellQuote(String value) {
		// Closes the quote, emits an escaped quote, then reopens it. For example, a'b becomes
		// 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Reports true when kill writes nothing to stdout or stderr, and also when exec throws IOException.
	 */
	public static boolean kill(String pid) {
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		try {
			process = runtime.exec("kill -9 " + pid);
			InputStream inputStream = process.getInputStream();
			BufferedReader br = null;
			br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
			String line = null;
			if ((line = br.readLine()) == null
					&& new BufferedReader(new InputStreamReader(process.getErrorStream(), "gb2312")).readLine() == null) {
				return true;
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * 执行系统自带命令
	 * 
	 * 
	 * @param cmd
	 * @return
	 */
	public static String doLinuxShellLocal(String cmd) 
	{
		Runtime run = Runtime.getRuntime();// 返回与当前 Java 应用程序相关的运行时对象
		Process process = null;// 启动另一个进程来执行命令
		StringBuffer succResult = null;
		StringBuffer failResult = null;
		InputStream succ = null;
		InputStream fail = null;
		try 
		{
			// Going through /bin/sh -c lets cmd use pipes and redirection.
			String[] cmds = { "/bin/sh", "-c", cmd };
			process = run.exec(cmds);

			// 获取当前程序的标准输入流
			succ = process.getInputStream();
			fail = process.getErrorStream();
			String line = "";
			succResult = new StringBuffer();
			failResult = new StringBuffer();
			// Stderr is drained on its own thread while stdout is read. Line breaks are dropped, and the stderr text
			// is appended after the stdout text.
			final BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
			final StringBuffer failBuffer = failResult;
			Thread failThread = new Thread() {
				public void run() {
					try {
						String failLine;
						while ((failLine = failBufferedReader.readLine()) != null) 
						{
							failBuffer.append(failLine);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			failThread.start();
			BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
			while ((line = succBufferedReader.readLine()) != null) 
			{
				succResult.append(line);
			}

			try 
			{
				failThread.join();
				process.waitFor();
			} catch (InterruptedException e) {
				System.out.println("命令执行异常:" + cmd);
				e.printStackTrace();
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		} 
		finally 
		{
			try 
			{
				if (succ != null) succ.close();
				if (fail != null) fail.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			if (process != null) process.destroy();
		}
		String result = "";
		if (succResult != null) 
		{
			result = result + succResult.toString();
		}
		if (failResult != null) 
		{
			result = result + failResult.toString();
		}

		// 过滤登录提示信息
		result = result.replace("Authorized users only. All activities may be monitored and reported.", "");
		return result;
	}
}
