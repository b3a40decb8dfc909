package weaver.monitor.rule;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of a repair or a rollback by one examine rule.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepairResult {
    private String ruleId;
    private boolean success;
    private String message;
}
