package weaver.monitor.rule.netty.entity;

import lombok.Data;

/**
 * A progress message of an upgrade pushed to the browser: the step's title, the message, and the
 * progress (percent, the index of the current item and the number of items).
 */
@Data
public class WSMsgBody {

    private String title;
    private String message;
    private Object percent;
    private Object index;
    private Object total;
    private String time;

    public WSMsgBody change(String title, String message) {
        return change(title, message, null, null, null);
    }

    public WSMsgBody change(String title, String message, Object percent, Object index, Object total) {
        this.title = title;
        this.message = message;
        this.percent = percent;
        this.index = index;
        this.total = total;
        this.time = weaver.monitor.util.Util.getCurrentTimeString();
        return this;
    }
}
