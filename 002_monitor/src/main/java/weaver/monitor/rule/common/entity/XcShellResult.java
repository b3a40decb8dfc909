package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The end of a command run through XcShellUtils: whether it succeeded, and its output.
 */
@Data
@AllArgsConstructor
public class XcShellResult {

    private boolean success;

    private String result;
}
