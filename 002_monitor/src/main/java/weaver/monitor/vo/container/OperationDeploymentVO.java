/*
 * Pairs a server name with a node count, and Lombok generates accessors and both constructors.
 */
package weaver.monitor.vo.container;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OperationDeploymentVO {
    private String serverName;
    private Integer nodeNum;
}
