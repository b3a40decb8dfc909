package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.http.ResponseEntity;

import weaver.monitor.websocket.WebSocketSender;

/**
 * Pushes an upgrade's progress messages to the page (the websocket user targetPage) and keeps them:
 * the messages sent so far are the task's message history and, through the listener, its log.
 */
public class WebSocketUtil {

    private final List<JSONObject> history = Collections.synchronizedList(new ArrayList<>());
    private volatile Consumer<JSONObject> listener;

    public void setListener(Consumer<JSONObject> listener) {
        this.listener = listener;
    }

    /**
     * Pushes the message, keeps it, and pauses waitMillis so that the page shows the messages in order.
     */
    public ResponseEntity<String> send(Object msgBody, String targetPage, long waitMillis) {
        return send(msgBody, targetPage, waitMillis, false);
    }

    public ResponseEntity<String> send(Object msgBody, String targetPage, int waitMillis) {
        return send(msgBody, targetPage, (long) waitMillis, false);
    }

    public ResponseEntity<String> send(Object msgBody, String targetPage, int waitMillis, boolean error) {
        return send(msgBody, targetPage, (long) waitMillis, error);
    }

    /**
     * @param error the message reports an error (kept with error=true)
     */
    private ResponseEntity<String> send(Object msgBody, String targetPage, long waitMillis, boolean error) {
        JSONObject msg = (JSONObject) JSON.toJSON(msgBody);
        msg.put("error", error);
        history.add(msg);
        Consumer<JSONObject> l = listener;
        if (l != null) {
            l.accept(msg);
        }
        ResponseEntity<String> res = WebSocketSender.getInstance().send(msg, targetPage);
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return res;
    }

    /**
     * A message of another tool (the Mongo script execution) to the page.
     */
    public ResponseEntity<String> sendMongodbExecMsg(String message, String targetPage, Object wsMsgBodyObj) {
        Object body = wsMsgBodyObj != null ? wsMsgBodyObj : new weaver.monitor.rule.netty.entity.WSMsgBody().change("MongoDB", message);
        return send(body, targetPage, 0L, false);
    }

    /**
     * The messages sent from index from on.
     */
    public List<JSONObject> getHistory(int from) {
        synchronized (history) {
            return new ArrayList<>(history.subList(Math.min(Math.max(from, 0), history.size()), history.size()));
        }
    }
}
