/*
 * Lombok data class for one node carrying names, database host, task id and a type code, with
 * childs nesting further UIVO nodes into a tree.
 */
package weaver.monitor.rule.common.entity.remerge;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@ToString
public class UIVO {
    private String id;

    private String serverName;

    private String chineseName;

    private String dbName;

    private String microDbName;

    private String dbHost;

    private String taskId;

    private int type;

    /**
     * Lombok drops the is prefix here, so the accessors are isChild() and setChild().
     */
    private boolean isChild;


    private List<UIVO> childs;


}
