package weaver.monitor.model;

/**
 * An error with a code and a message, as SoaResponseUtils.error turns it into a SOA response.
 */
public interface BaseError {

    String getCode();

    String getMessage();
}
