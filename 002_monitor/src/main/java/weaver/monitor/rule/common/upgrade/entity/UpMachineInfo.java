package weaver.monitor.rule.common.upgrade.entity;

import lombok.Data;

/**
 * The machine of a server in the upgrade.
 */
@Data
public class UpMachineInfo {
    private String id;
    private String ip;
}
