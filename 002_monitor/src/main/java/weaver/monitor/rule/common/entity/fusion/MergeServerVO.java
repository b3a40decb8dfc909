/*
 * Holds one server entry for a merge view, with optional nested child entries that form a tree.
 * Lombok supplies the accessors, a builder and both constructors.
 */
package weaver.monitor.rule.common.entity.fusion;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MergeServerVO {

    private String id;
    private String serverName;// 服务名字
    private String chineseName;//中文名
    private String taskId;//任务id
    private boolean isChild;
    private List<MergeServerVO> childServer;

    /**
     * Creates the child list on first use, so an entry built without children keeps a null list
     * until this runs; repeated servers are appended as given.
     */
    public void addChildServer(MergeServerVO server){
        if(childServer==null){
            childServer = new ArrayList<>();
        }
        childServer.add(server);
    }
}
