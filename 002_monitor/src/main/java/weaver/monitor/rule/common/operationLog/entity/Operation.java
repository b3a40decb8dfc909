package weaver.monitor.rule.common.operationLog.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the operation table: the operation that a request URL stands for.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Operation {
    private String operationUrl;
    private String operationName;
    private String operationDetail;
    /**
     * An OperationType's type, e.g. "Restart".
     */
    private String operationType;
}
