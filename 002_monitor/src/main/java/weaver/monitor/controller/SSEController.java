/*
 * Streams server-sent events. Each POST to /sse gets its own emitter, which stays in a shared map
 * under a random id until it completes, fails or times out. A background thread sends the numbers
 * 0 to 99 to that emitter, one every 100 ms. broadcast sends one message to every emitter still
 * registered.
 */
package weaver.monitor.controller;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
public class SSEController {

    /**
     * The map is static so that the static broadcast method can reach every open emitter.
     */
    private static final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();

    @PostMapping(value = "/sse", produces = "text/event-stream")
    public SseEmitter handleSse(@RequestBody Map<String, Object> requestBody) {
        // The thread below needs about 10 seconds (100 × 100 ms), which is well within this limit.
        SseEmitter emitter = new SseEmitter(60000L); // 设置超时时间为60秒
        String clientId = UUID.randomUUID().toString();
        emitters.put(clientId, emitter);

        // Each callback removes the entry, so broadcast stops writing to streams that have ended.
        emitter.onCompletion(() -> emitters.remove(clientId));
        emitter.onError((e) -> emitters.remove(clientId));
        emitter.onTimeout(() -> emitters.remove(clientId));

        sendInitialData(emitter);

        // A new thread starts per request. complete is not called after the last number, so the
        // stream stays open until the timeout or until the client disconnects.
        new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                //i -> 百分比，可以修改为进度条信息
                try {
                    //模拟业务运行
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop goes on to send the next number.
                    e.printStackTrace();
                }
                try {
                    emitter.send(String.valueOf(i));
                } catch (IOException e) {
                    // After a failed send the emitter is closed with the error and the thread
                    // stops.
                    emitter.completeWithError(e);
                    return;
                }
            }
        }).start();

        return emitter;
    }

    private void sendInitialData(SseEmitter emitter) {
        try {
            emitter.send("Connected!");
        } catch (IOException e) {
            emitter.completeWithError(e);
        }
    }

    public static void broadcast(String message) {
        emitters.forEach((id, emitter) -> {
            try {
                emitter.send(message);
            } catch (IOException e) {
                emitter.completeWithError(e);
            }
        });
    }
}
