package weaver.monitor.upgrade.domain;

import lombok.Data;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;

/**
 * The upgrade of one server within a task: the server, its batch, the step it is at and the
 * result of the last step.
 */
@Data
public class UpProcess {
    private UpServerInfo upServerInfo;
    private String batch;
    private String step;
    /** 0 failed, 1 done, -1 running */
    private int status = -1;
    private String message;
    private String updateTime;
}
