package weaver.monitor.exception;

/**
 * Thrown when a scheduled rule job fails.
 */
public class MonitorJobException extends MonitorException {

    public MonitorJobException(String message) {
        super(message);
    }

    public MonitorJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
