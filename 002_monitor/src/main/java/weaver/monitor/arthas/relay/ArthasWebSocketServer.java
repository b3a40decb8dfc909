/*
 * Accepts front-end WebSocket connections at /websocket/{targetId} and passes each text message to
 * RelayWebSocketMsgTool. That tool forwards the message to the Arthas tunnel and routes replies
 * back to the sending session. Each connection gets its own instance. A static map holds the
 * latest instance per target id. Closing tears down the relay before closing the session.
 */
package weaver.monitor.arthas.relay;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ServerEndpoint("/websocket/{targetId}") //此注解相当于设置访问URL
public class ArthasWebSocketServer {

	private static final Logger log = LoggerFactory.getLogger(ArthasWebSocketServer.class);
	// 与某个客户端的连接会话，需要通过它来给客户端发送数据
	private Session session;
	// 当前的长连接
	private static Map<String, ArthasWebSocketServer> webSocketMap = new ConcurrentHashMap<>();

	@OnOpen
	public void onOpen(Session session, @PathParam("targetId") String targetId) {
		this.session = session;
		webSocketMap.put(targetId, this);
		log.info("【websocket消息】有新的连接, 总数:{}", webSocketMap.size());
	}

	@OnClose
	public void onClose(@PathParam("targetId") String targetId) throws IOException {
		// 标记下线
		RelayWebSocketMsgTool relayWebSocketMsgTool = new RelayWebSocketMsgTool();
		// Drops the reply route and closes the tunnel session for this id before the front-end
		// session itself is closed.
		relayWebSocketMsgTool.relayToolClose(targetId);
		session.close();
		webSocketMap.remove(targetId);
		log.info("【websocket消息】连接断开, 总数:{}", webSocketMap.size());
	}

	@OnMessage
	public void onMessage(Session session, String message, @PathParam("targetId") String targetId) throws IOException {
		RelayWebSocketMsgTool relayWebSocketMsgTool = new RelayWebSocketMsgTool();
		log.info("server收到客户端发来的消息:{}", message);
		// Passes this connection's session, so replies for the id go to whichever connection sent
		// last.
		relayWebSocketMsgTool.relaySendMsg(targetId, message, session);

	}

	@OnError
	public void onError(Session session, Throwable throwable, @PathParam("targetId") String targetId) {
		log.error("连接异常，请求参数：" + targetId + "\n" + throwable.getMessage(), throwable);
	}


}
