/*
 * Picks a random port in a range that a UDP socket can bind to, and retries until a bind succeeds.
 */
package weaver.monitor.util;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Map;
import java.util.Random;

public class PortUtil {

	public static InheritableThreadLocal<String> netstatTulnCache = new InheritableThreadLocal<>();
	public static InheritableThreadLocal<Map<String,String>> netstatTulnCacheRobot = new InheritableThreadLocal<>();
	
	/**
	 * 随机可用端口
	 * @Param: [start, end] 起始端口和结束端口,例：1024-65535
	 * @return: int
	 */
	public static int getRandomFreePort(int start, int end) {
		int port = getRandomPort(start, end);
		while (port == -1) {
			port = getRandomPort(start, end);
		}
		return port;
	}

	private static int getRandomPort(int start, int end) {
		try {
			// The port falls in [start, end), so start 1024 and end 1034 give 1024 to 1033; equal
			// bounds make nextInt(0) throw.
			int port = new Random().nextInt(Math.abs(end - start)) + start;
			DatagramSocket socket = new DatagramSocket(port);
			int localPort = socket.getLocalPort();
			socket.close();
			return localPort;
		} catch (SocketException e) {
			// 端口已被占用
		}
		return -1;
	}
}
