/*
 * Unchecked exception of the monitor, carrying a message and optionally its cause.
 */
package weaver.monitor.exception;

public class MonitorException extends RuntimeException {

    public MonitorException(String message) {
        super(message);
    }

    public MonitorException(String message, Throwable cause) {
        super(message, cause);
    }
}
