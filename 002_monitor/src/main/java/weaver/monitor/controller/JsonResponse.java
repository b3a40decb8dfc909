package weaver.monitor.controller;

/**
 * The answer of an install action: code 0 when it succeeded, 1 when not, with its message.
 */
public class JsonResponse {

    private boolean success;
    private Integer code;
    private String msg;

    public JsonResponse() {
        this(true, "");
    }

    public JsonResponse(boolean success, String msg) {
        this.success = success;
        this.code = success ? 0 : 1;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
