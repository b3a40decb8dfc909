/*
 * Serializable input carrying a relation from one node to a target node plus a memo, built through
 * Lombok.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class SystemRelationIptVO implements Serializable{


    private Integer id;

    private String nodeId;
    /**
     * 目标节点
     */
    private String nextNode;

    private String nextMemo;


}
