/*
 * Runs the /imserver/{userId} WebSocket endpoint with one instance per connection and routes
 * pushed messages to those connections by key. The static webSocketMap links each key to its
 * connections. Keys starting with parallel_ collect every connection opened on them, while any
 * other key keeps only its latest connection. sendInfo picks the targets: either the exact key or,
 * for the SystemMaintenance, database_ and ContainerDeployment prefixes, every key sharing that
 * prefix. sendMessage writes to one session.
 */
package weaver.monitor.websocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.springSecrity.config.JwtAuthenticationTokenFilter;

@ServerEndpoint(value = "/imserver/{userId}")
@Component
public class WebSocketServer {

    //记录在线人数（在服务器端进行记录）
    private static int onlineCount = 0;
    //记录每个用户的标识，存储到webSocketMap(可以将其修改为集合化的WebSocketServer，只要对应的websocket连接都可以接收到消息)
    //向对应的用户发送消息
    private static ConcurrentHashMap<String,List<WebSocketServer>> webSocketMap = new ConcurrentHashMap<String,List<WebSocketServer>>();
    //连接用户的session会话
    private Session session;
    //连接的用户id
    private String userId ="";
    private static final Logger log = Logger.getLogger(WebSocketServer.class);

    @OnOpen
    public void onOpen(Session session, @PathParam("userId") String userId){
        //将当前session赋值给本地session
        this.session = session;
        //将当前的userId赋值给本地的userId
        this.userId = userId;
        /*如果用户id是以 parallel_ 开头，说明是要发送到所有窗口的*/
        if (userId.startsWith("parallel_")) {
            /*所以key-value，同一个key可以有多个value*/
            webSocketMap.compute(userId, (k, webSocketServers) -> {
                if (webSocketServers == null) {
                    webSocketServers = new ArrayList<WebSocketServer>();
                }
                synchronized (webSocketServers) {
                    webSocketServers.add(this);
                }
                return webSocketServers;
            });
        } else {
            /*其余用户id只保留当前连接，并添加在线人数*/
            List<WebSocketServer> webSocketServers = new ArrayList<>();
            webSocketServers.add(this);
            // put replaces any earlier list, so a second connection for the same id takes over and
            // the earlier one stops receiving pushes, while the count still rises for each open.
            webSocketMap.put(userId, webSocketServers);
            addOnlineCount();
        }
        log.error("websocket--->用户连接:" + userId+",当前在线人数为:" + getOnlineCount());
        try {
            /*返回用户“连接成功”*/
            sendMessage(HttpResponse.gjhStringBuilder("连接成功"));
        } catch (IOException e) {
            log.error("用户:" + userId + ",网络异常!!!!!!");
        }
    }

    @OnClose
    public void onClose(){
        /*断开连接时，执行的操作*/
        /*如果用户id是以 parallel_ 开头的，从列表中移除当前对象，列表为空时移除该userId*/
        if (userId.startsWith("parallel_")) {
            // Returning null from computeIfPresent removes the key. For example, with two tabs on
            // parallel_x, the first close leaves one entry and the second removes parallel_x.
            webSocketMap.computeIfPresent(userId, (k, webSocketServers) -> {
                synchronized (webSocketServers) {
                    webSocketServers.remove(this);
                    return webSocketServers.isEmpty() ? null : webSocketServers;
                }
            });
            log.error("websocket--->{}-已下线", userId);
        } else if (webSocketMap.containsKey(userId)) {
            /*如果webSocketMap中userId对应的是当前连接，进行删除*/
            webSocketMap.computeIfPresent(userId, (k, webSocketServers) -> webSocketServers.contains(this) ? null : webSocketServers);
            log.error("websocket--->{}-已下线", userId);
            /*在线人数进行减一操作*/
            subOnlineCount();
        }
    }

    @OnMessage
    public void onMessage(String message, Session session){
        /*进行消息处理*/
        if(StringUtils.isNotBlank(message)){
            try {
                /*解析消息内容，进行userId的添加，并将解析的toUserId交给webSocketMap进行数据发送*/
                JSONObject jsonObject = JSON.parseObject(message);
                jsonObject.put("fromUserId",this.userId);
                String toUserId = jsonObject.getString("toUserId");
                /*如果在webSocketMap中含有该toUserId，进行消息推送即可*/
                if(StringUtils.isNotBlank(toUserId)&&webSocketMap.containsKey(toUserId)){
                    webSocketMap.get(toUserId).get(0).sendMessage(jsonObject.toJSONString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @OnError
    public void onError(Session session, Throwable error){
        log.error("用户错误:" + userId + ",原因:" + error.getMessage());
        error.printStackTrace();
    }

    /**
     * 实现服务器主动推送
     */
    public void sendMessage(String message) throws IOException {
        /*进行同步控制，加锁*/
        synchronized (session) {
            /*同步控制，推数据*/
            try {
                // Locking the session keeps concurrent pushes to one connection from overlapping,
                // since the basic remote endpoint sends one message at a time. Any send error is
                // logged here and never rethrown.
                log.debug("实际推送数据--->:" + message);
                // The readonly check uses the name held in
                // JwtAuthenticationTokenFilter.userNameCache, not this connection's userId.
                String userName = JwtAuthenticationTokenFilter.userNameCache.get();
                if ("readonly".equals(userName)) {
                    /*只读用户只推送到系统属性createlogSocket指定的连接*/
                    String createlogSocket = System.getProperty("createlogSocket");
                    if (!StringUtils.isEmpty(createlogSocket) && this.userId.equals(createlogSocket)) {
                        session.getBasicRemote().sendText(message);
                    }
                } else {
                    session.getBasicRemote().sendText(message);
                }
            } catch (Exception e) {
                log.error("websocket发送数据报错" + e.getMessage());
            }
        }
    }
    public static void sendInfo(String message, @PathParam("userId") String userId) throws IOException {
        log.debug("发送消息到:" + userId + "，报文:" + message);
        // A target passes if its exact key is online, or if it starts with one of three group
        // prefixes and any key with that prefix is online. For example, database_42 with only
        // database_7 connected still goes to database_7.
        if (StringUtils.isNotBlank(userId) && (webSocketMap.containsKey(userId)
                || (userId.startsWith("SystemMaintenance") && webSocketMap.keySet().stream().anyMatch(x -> x.startsWith("SystemMaintenance")))
                || (userId.startsWith("database_") && webSocketMap.keySet().stream().anyMatch(x -> x.startsWith("database_")))
                || (userId.startsWith("ContainerDeployment") && webSocketMap.keySet().stream().anyMatch(x -> x.startsWith("ContainerDeployment"))))) {
            if (webSocketMap.containsKey(userId)) {
                /*对该用户的连接列表加锁后进行数据推送*/
                List<WebSocketServer> webSocketServers = webSocketMap.get(userId);
                // Only the exact key's list is locked here; the prefix broadcasts in sendInfoSync
                // walk other keys' lists without taking their locks.
                synchronized (webSocketServers) {
                    sendInfoSync(message, userId);
                }
            } else {
                sendInfoSync(message, userId);
            }
        } else {
            log.debug("用户" + userId + ",不在线！");
        }
    }

    private static void sendInfoSync(String message, String userId) throws IOException {
        /*如果是以parallel_开头的，将消息进行推送*/
        if (userId.startsWith("parallel_")) {
            List<WebSocketServer> webSocketServers = webSocketMap.get(userId);
            for (WebSocketServer webSocketServer : webSocketServers) {
                // Each connection's failure is swallowed, so the rest of the list still receives
                // the message.
                try {
                    webSocketServer.sendMessage(message);
                } catch (Exception e) {

                }
            }
        } else if (userId.startsWith("SystemMaintenance")) {
            // Every key with the SystemMaintenance prefix gets the message, not just the requested
            // one; the ContainerDeployment and database_ branches below work the same way.
            for (String targetPage : webSocketMap.keySet()) {
                if (targetPage.startsWith("SystemMaintenance")) {
                    List<WebSocketServer> webSocketServers = webSocketMap.get(targetPage);
                    for (WebSocketServer webSocketServer : webSocketServers) {
                        try {
                            webSocketServer.sendMessage(message);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } else if (userId.startsWith("ContainerDeployment")) {
            for (String targetPage : webSocketMap.keySet()) {
                if (targetPage.startsWith("ContainerDeployment")) {
                    List<WebSocketServer> webSocketServers = webSocketMap.get(targetPage);
                    for (WebSocketServer webSocketServer : webSocketServers) {
                        try {
                            webSocketServer.sendMessage(message);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } else if (userId.startsWith("database_")) {
            for (String targetPage : webSocketMap.keySet()) {
                if (targetPage.startsWith("database_")) {
                    List<WebSocketServer> webSocketServers = webSocketMap.get(targetPage);
                    for (WebSocketServer webSocketServer : webSocketServers) {
                        try {
                            webSocketServer.sendMessage(message);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } else {
            // Any other key sends only to the first connection in its list, which sendInfo has
            // already checked is present.
            webSocketMap.get(userId).get(0).sendMessage(message);
        }
    }
    public static boolean checkOnline(String targetPage){
        // Matches the exact key only, unlike sendInfo, so a prefix group with other keys online
        // still reports offline.
        return webSocketMap.containsKey(targetPage);
    }
    /**
     * 获得在线连接的个数
     */
    public static synchronized int getOnlineCount(){
        return onlineCount;
    }

    /**
     * 添加连接数
     */
    public static synchronized void addOnlineCount(){
        // Counts opens and closes of keys without the parallel_ prefix only. These static
        // synchronized methods share the class lock, so increments and decrements do not
        // interleave.
        WebSocketServer.onlineCount++;
    }

    /**
     * 减去连接数
     */
    public static synchronized void subOnlineCount(){
        WebSocketServer.onlineCount--;
    }


}
