/*
 * Wraps a payload in a WebsocketRs with a status and packs it into a small map. It then hands the
 * map to WebSocketSender.send, which serializes it to JSON and pushes it through WebSocketServer.
 * The plain sends use the given target key as is. The HavePage sends prefix it with parallel_, so
 * every connection registered under that key receives the message. Instances hold no fields, and
 * the only shared state is the static timer map that expires system properties.
 */
package weaver.monitor.websocket;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import weaver.monitor.bean.WebsocketRs;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.core.RuleRecorder;

public class SendWsProcessor {
    /**
     * Six hours in milliseconds: 60 * 60 * 6 * 1000 = 21,600,000.
     */
    private final static long TIMEOUT = 60 * 60 * 6 * 1000;
    /**
     * Maps a system property key to the timer that will clear it, and every access synchronizes on
     * the map itself.
     */
    private final static Map<String, Timer> TIMERS = new HashMap<String, Timer>();

    private SendWsProcessor() {
    }
    public static SendWsProcessor getInstance() {
        return new SendWsProcessor();
    }
    public void sendWebsocket(String targetPage, Object data) {
        sendWebsocket(targetPage, null, WebsocetRsStatus.UNKNOWN, data);
    }
    public void sendWebsocket(String targetPage, WebsocetRsStatus websocetRsStatus, Object data) {
        sendWebsocket(targetPage, null, websocetRsStatus, data);
    }

    public void sendWebsocket(String targetPage, String dataType, Object data) {
        sendWebsocket(targetPage, dataType, WebsocetRsStatus.UNKNOWN, data);
    }
    public void sendWebsocket(String targetPage, String dataType, WebsocetRsStatus websocetRsStatus, Object data) {
        WebsocketRs websocketRs = new WebsocketRs(websocetRsStatus, data);
        new WebSocketSender().send(packetWsRs(dataType, websocketRs), targetPage);
    }

    /**
     * Builds the pushed envelope; the shorter overloads pass a null dataType, which is stored as a
     * null entry.
     */
    public Map<String, Object> packetWsRs(String dataType, Object result){
        return new HashMap<String, Object>(){{
            put("dataType", dataType);
            put("data", result);
        }};
    }

    /**
     * Both the envelope's targetPage field and the routing key get the parallel_ prefix, so a
     * targetPage of task is sent to parallel_task.
     */
    public void sendWebsocketHavePage(String targetPage, String type, WebsocetRsStatus websocetRsStatus, Object data) {
        WebsocketRs websocketRs = new WebsocketRs(websocetRsStatus, data);
        new WebSocketSender().send(packetWsRsHavePage(type, websocketRs, toAllPre() + targetPage), toAllPre() + targetPage);
    }

    /**
     * 先用rule-ui规则中的格式化辅助类处理数据再推送，处理失败时推送原数据
     */
    public void sendWebsocketHavePage(String targetPage, Object data){
        String classname = "weaver.monitor.rule.common.ui.services.remerge.helper.RemergeServerWSFormatHelper";
        Object result = data;
        try {
            Class<?> classInstance = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
            // formatData is invoked with a null receiver, so it has to be a static method taking
            // one Object.
            Method method = classInstance.getMethod("formatData", Object.class);
            result = method.invoke(null, data);
        } catch (Exception e) {

        }
        sendWebsocketHavePage(targetPage, "msg", WebsocetRsStatus.SUCCESS, result);
    }

    public void sendWebsocketHavePageFail(String targetPage, Object data) {
        sendWebsocketHavePage(targetPage, "msg", WebsocetRsStatus.FAILURE, data);
    }

    public Map<String, Object> packetWsRsHavePage(String type, Object result, String targetPage){
        return new HashMap<String, Object>(){{
            put("type", type);
            put("data", result);
            put("targetPage", targetPage);
        }};
    }
    /**
     * A newer call for the same key cancels the previous timer. A firing timer clears the property
     * only if it is still the one registered, so an older timer cannot erase a value set later.
     */
    public static void setPropertyWithTimeout(String key, String value) {
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (TIMERS) {
                    if (TIMERS.get(key) == timer) {
                        System.clearProperty(key);
                        TIMERS.remove(key);
                    }
                }
                timer.cancel(); // 销毁Timer
            }
        }, TIMEOUT);
        synchronized (TIMERS) {
            System.setProperty(key, value);
            Timer old = TIMERS.put(key, timer);
            if (old != null) {
                old.cancel();
            }
        }
    }

    private String toAllPre(){
        return "parallel_";
    }
}
