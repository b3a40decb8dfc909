/*
 * Keeps at most one outgoing WebSocket session per target id in a static map shared by every
 * manager instance, opening it on demand to the Arthas tunnel. connectToArthasTunnel reuses an
 * open session or connects a new MyEndpoint, and addSession stores it. Text arriving on that
 * endpoint goes to RelayWebSocketMsgTool.relayMsgToServer. onClose removes an entry only while it
 * still maps to the closing session.
 */
package weaver.monitor.arthas.relay;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * arthas客户端的连接池
 **/

public class ArthasWebSocketClientManager {

	private static final int MAX_CONNECTIONS = 10;
	private static WebSocketContainer container = ContainerProvider.getWebSocketContainer();
	/**
	 * Static because RelayWebSocketMsgTool builds a new manager per tool instance, so per-instance
	 * maps would never see earlier sessions.
	 */
	private static Map<String, Session> sessionPool = new ConcurrentHashMap<>();

	/**
	 * Fair, with ten permits; a permit is held only during the connect and is released in finally
	 * even when the connect fails.
	 */
	private static Semaphore semaphore = new Semaphore(MAX_CONNECTIONS, true);


	/**
	 * Connects synchronously and returns nothing; failures are only printed, leaving the map
	 * unchanged.
	 */
	public void connectToArthasTunnel(String targetId) {
		if (sessionPool.get(targetId) != null) {
			Session session = sessionPool.get(targetId);
			if (session != null && session.isOpen()) {
				return;
			}
		}
		// When ten ids are already mapped, a new id gets no session, and its later sendMessage
		// calls are dropped.
		if (sessionPool.size() < MAX_CONNECTIONS) {
			try {
				semaphore.acquire();
				// The target id is appended as given, so characters that are illegal in a URI make
				// this throw, and the error is only printed.
				URI serverUri = new URI("ws://127.0.0.1:7777/ws?method=connectArthas&id=" + targetId);
				MyEndpoint myEndpoint = new MyEndpoint(targetId);
				Session session = container.connectToServer(myEndpoint, serverUri);
				addSession(targetId, session);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				semaphore.release();
			}
		}
	}


	/**
	 * Closes a displaced session only if it differs from the new one. Its onClose then uses a
	 * two-argument remove and so leaves the new entry in place.
	 */
	public void addSession(String targetId, Session session) {
		Session old = sessionPool.put(targetId, session);
		if (old != null && old != session && old.isOpen()) {
			try {
				old.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Without an open session for the id the message is dropped silently.
	 */
	public void sendMessage(String targetId, String message) {
		Session session = sessionPool.get(targetId);
		if (session != null && session.isOpen()) {
			try {
				session.getBasicRemote().sendText(message);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Removing before closing makes the onClose triggered by close find nothing left to remove.
	 */
	public void closeSession(String targetId) {
		if (sessionPool.get(targetId) != null) {
			Session session = sessionPool.remove(targetId);
			if (session != null && session.isOpen()) {
				try {
					session.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 建立连接端点
	 * 
	 */

	// an annotated endpoint only: Jetty drives a subclass of Endpoint through onOpen alone, without its @OnMessage
	@ClientEndpoint
	public static class MyEndpoint {

		private Session session;
		/**
		 * Null only when built by the no-argument constructor, in which case onClose leaves the
		 * pool untouched.
		 */
		private String targetId;

		public MyEndpoint() {
		}

		public MyEndpoint(String targetId) {
			this.targetId = targetId;
		}

		@OnMessage
		public void onMessage(String message) throws IOException {
			// 加上中转
			RelayWebSocketMsgTool relayWebSocketMsgTool = new RelayWebSocketMsgTool();
			// A fresh tool per message still reaches the sender, because the tool's channel map is
			// static.
			relayWebSocketMsgTool.relayMsgToServer(targetId, message);
		}

		@OnOpen
		public void onOpen(Session session, EndpointConfig config) {
			this.session = session;
			try {
				session.getBasicRemote().sendText("创建arthas-tunnel连接");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@OnClose
		public void onClose(Session session, CloseReason reason) {
			if (targetId != null) {
				// Removes only if this session is still mapped, so the late close of a replaced
				// session cannot evict its successor.
				sessionPool.remove(targetId, session);
			}
			System.out.println("Connection closed: " + reason.getReasonPhrase());
		}

		@OnError
		public void onError(Session session, Throwable error) {
			error.printStackTrace();
		}
	}
}
