/*
 * Fixed code and message pairs, each usable wherever a BaseError is expected: SOA_SUCCESS carries
 * code 000000 and SYSTEM carries code 500.
 */
package weaver.monitor.model;

/**
 * Response codes of the monitor's service calls.
 */
public enum MonitorResponseCode implements BaseError {

    SOA_SUCCESS("000000", "成功"),
    SYSTEM("500", "系统错误");

    private final String code;
    private final String message;

    MonitorResponseCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
