/*
 * Bridges front-end sessions and Arthas tunnel sessions by target id. relaySendMsg ensures a
 * tunnel exists, records the sender and forwards the message. relayMsgToServer routes replies back
 * to the recorded sender, and relayToolClose removes both sides.
 */
package weaver.monitor.arthas.relay;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

public class RelayWebSocketMsgTool {

	// targetId -> 前端连接过来的会话
	private static Map<String, Session> channel = new ConcurrentHashMap<>();
	/**
	 * A new manager per tool is harmless because the manager's session pool is static.
	 */
	private ArthasWebSocketClientManager arthasWebSocketClientManager = new ArthasWebSocketClientManager();

	public void relaySendMsg(String targetId, String message, Session session) {
		arthasWebSocketClientManager.connectToArthasTunnel(targetId);
		// 存入<targetId,session>进行标志，
		// 以便把arthas的回复转发给这个session
		channel.put(targetId, session);
		arthasWebSocketClientManager.sendMessage(targetId, message);
	}

	// client-vc给server-vc回消息
	public void relayMsgToServer(String targetId, String message) throws IOException {
		Session session = channel.get(targetId);
		// Replies for ids with no recorded front-end session are discarded.
		if (session == null) {
			return;
		}
		session.getBasicRemote().sendText(message);
	}

	public void relayToolClose(String targetId) {
		channel.remove(targetId);
		arthasWebSocketClientManager.closeSession(targetId);
	}
}
