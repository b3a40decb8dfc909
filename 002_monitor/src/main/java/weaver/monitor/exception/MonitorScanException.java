package weaver.monitor.exception;

/**
 * Thrown when the rule scanner cannot set up or read its directories.
 */
public class MonitorScanException extends MonitorException {

    public MonitorScanException(String message) {
        super(message);
    }
}
