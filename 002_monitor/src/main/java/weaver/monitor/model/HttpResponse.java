package weaver.monitor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import weaver.monitor.i18n.common.SystemEnv;
import weaver.monitor.i18n.common.ThreadVarLanguage;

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

    private static final Pattern CHINESE_RUN = Pattern.compile("[\\u4e00-\\u9fa5]+|[^\\u4e00-\\u9fa5]+");

    /**
     * Internationalises a message for the current thread's language (ThreadVarLanguage). Label
     * texts are keyed by their Chinese text, which is the text of the default language 7, so for 7
     * the message is returned as it is; otherwise each run of Chinese characters is replaced by its
     * label (SystemEnv.getHtmlLabelName4CNKey), the rest is kept.
     */
    public static String gjhStringBuilder(String message) {
        if (message == null || ThreadVarLanguage.getLang() == 7) {
            return message;
        }
        List<String> parts = new ArrayList<>();
        Matcher m = CHINESE_RUN.matcher(message);
        while (m.find()) {
            parts.add(m.group());
        }
        return SystemEnv.getHtmlLabelName4CNKey(parts);
    }

    /**
     * Internationalises the messages inside a response object; see gjhStringBuilder.
     */
    public static Object getResponseGjh(Object data) {
        return data instanceof String ? gjhStringBuilder((String) data) : data;
    }
}
