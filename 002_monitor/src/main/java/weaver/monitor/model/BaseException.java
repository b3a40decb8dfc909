package weaver.monitor.model;

/**
 * A business error with a response code, turned into a failed HttpResponse by the callers.
 */
public class BaseException extends RuntimeException {

    private String code;

    public BaseException() {
        super();
    }

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
