package weaver.monitor.model;

import lombok.Data;

/**
 * The JSON answer of the monitor's HTTP endpoints and websocket messages.
 * success: the operation succeeded; apiSucc: the call itself was handled; code: "0" or an error code.
 */
@Data
public class HttpResponse<T> {

    private boolean success = true;
    private boolean apiSucc = true;
    private String code = "0";
    private T data;

    public static HttpResponse<String> createInstance(String data) {
        HttpResponse<String> response = new HttpResponse<>();
        response.setData(gjhStringBuilder(data));
        return response;
    }

    public static HttpResponse<String> createInstance(String data, String code) {
        HttpResponse<String> response = createInstance(data);
        response.setCode(code);
        return response;
    }

    /**
     * Internationalises a message. Label texts are keyed by their Chinese text, which is the text
     * shown for the default language, so the message is returned as it is.
     */
    public static String gjhStringBuilder(String message) {
        return message;
    }

    /**
     * Internationalises the messages inside a response object; see gjhStringBuilder.
     */
    public static Object getResponseGjh(Object data) {
        return data instanceof String ? gjhStringBuilder((String) data) : data;
    }
}
