package weaver.monitor.model;

import java.io.Serializable;

import lombok.Data;

/**
 * The answer of a service call: a return code and message, and the value on success.
 *
 * @param <T>   type of the value
 * @param <Err> type of the error detail
 */
@Data
public class SoaResponse<T, Err> implements Serializable {

    private String returnCode;

    private String returnMsg;

    private T responseVo;
}
