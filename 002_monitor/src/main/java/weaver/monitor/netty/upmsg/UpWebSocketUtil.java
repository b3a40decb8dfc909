/*
 * Calls a WebSocket sender class that belongs to the latest "rule-ui" rule. The class is loaded by
 * name through that rule's class loader, and its sendMongodbExecMsg method is invoked by
 * reflection on a fresh instance.
 */
package weaver.monitor.netty.upmsg;

import java.lang.reflect.Method;

import org.springframework.http.ResponseEntity;

import weaver.monitor.core.RuleRecorder;

public class UpWebSocketUtil {

    /**
     * Because the method is synchronized, concurrent senders run one at a time. It returns null if
     * loading, lookup, construction or invocation throws.
     */
    public synchronized ResponseEntity<String> sendMongodbExecMsg( String message, String targetPage, Object wsMsgBodyObj) {
        String WebSocketUtilClassName = "weaver.monitor.rule.netty.handler.WebSocketUtil";
        Class<?> WebSocketUtilClass = null;
        try {
            // The rule is looked up again on each call, so the class comes from whichever rule is
            // latest at that moment.
            WebSocketUtilClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(WebSocketUtilClassName);
            Method sendMongodbExecMsgMethod = WebSocketUtilClass.getDeclaredMethod("sendMongodbExecMsg", String.class, String.class, Object.class);
            // The loaded class needs a no-argument constructor, or the call fails and returns
            // null.
            Object webSocketUtilInstance = WebSocketUtilClass.getDeclaredConstructor().newInstance();
            return (ResponseEntity<String>) sendMongodbExecMsgMethod.invoke(webSocketUtilInstance, message, targetPage,wsMsgBodyObj);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
