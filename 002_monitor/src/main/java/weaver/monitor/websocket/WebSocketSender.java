/*
 * Serializes an object to JSON with fastjson and pushes it to the WebSocketServer connections
 * under a target key. It does this both as an HTTP endpoint and as a plain method called by
 * SendWsProcessor, and a second variant writes repeated references in full. It also serves the
 * websocket view page.
 */
package weaver.monitor.websocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

import weaver.monitor.i18n.common.ThreadVarLanguage;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;

@RestController
public class WebSocketSender {

    @GetMapping("page")
    public ModelAndView page() {
        return new ModelAndView("websocket");
    }

    private static final Logger log = Logger.getLogger(WebSocketSender.class);
    public static WebSocketSender getInstance() {
        return new WebSocketSender();
    }
    /**
     * Only a null toUserId returns the error text; any exception during serialization or sending
     * is logged, and the call still answers MSG SEND SUCCESS.
     */
    @RequestMapping(value = "/push/{toUserId}")
    public ResponseEntity<String> send(@RequestBody Object obj, @PathVariable  String toUserId) {
        try {
            if (toUserId == null) {
                return ResponseEntity.ok("MSG SEND ERROR");
            }

            // 设置语言id
            String property = System.getProperty("languageidweaver");
            // The language from the languageidweaver system property is set before
            // HttpResponse.getResponseGjh runs on the object; a failure there is printed and the
            // push still goes ahead.
            ThreadVarLanguage.setLanguage(property);
            try {
                HttpResponse.getResponseGjh(obj);
            }catch (Exception e){
                e.printStackTrace();
            }
            String msg = JSON.toJSONString(obj);
            WebSocketServer.sendInfo(msg, toUserId);
        } catch (Exception e) {
            log.info("webSocket发送数据异常：e.getMsg:" + e.getMessage());
        }
        return ResponseEntity.ok("MSG SEND SUCCESS");
    }


    //有循环引用的
    public ResponseEntity<String> sendDisableCircularReference(Object obj, @PathVariable  String toUserId) {
        try {
            if (toUserId == null) {
                return ResponseEntity.ok("MSG SEND ERROR");
            }
            // 设置语言id
            String property = System.getProperty("languageidweaver");
            ThreadVarLanguage.setLanguage(property);
            try {
                HttpResponse.getResponseGjh(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // DisableCircularReferenceDetect makes fastjson write an object that appears more than
            // once in full each time, instead of as a $ref marker.
            String msg = JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
            WebSocketServer.sendInfo(msg, toUserId);
        } catch (Exception e) {
            log.info("webSocket发送数据异常：e.getMsg:" + e.getMessage());
        }
        return ResponseEntity.ok("MSG SEND SUCCESS");
    }
}
