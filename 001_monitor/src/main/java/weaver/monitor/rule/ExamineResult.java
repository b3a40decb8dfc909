package weaver.monitor.rule;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of one examine rule: passed is false when a problem was found, described by message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExamineResult {
    private String ruleId;
    private boolean passed;
    private String message;
}
