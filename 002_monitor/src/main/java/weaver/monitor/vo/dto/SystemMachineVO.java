/*
 * Pairs a MachineInfo with a ServerMachine list under a uuid; Lombok adds accessors, a builder,
 * both constructors, and equality over all three fields.
 */
package weaver.monitor.vo.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.MachineInfo;
import weaver.monitor.rule.common.entity.ServerMachine;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class SystemMachineVO {
    private String uuid;
    private MachineInfo machineInfo;
    private List<ServerMachine> serverMachineList;
}
