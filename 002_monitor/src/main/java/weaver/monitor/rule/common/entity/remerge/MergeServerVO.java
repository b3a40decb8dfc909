/*
 * Describes one server in a merged package, with its database location and task id, nesting child
 * servers of the same type as a tree.
 */
package weaver.monitor.rule.common.entity.remerge;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description：合并包的server
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class MergeServerVO  {

    private String id;

    private String serverName;

    private String chineseName;

    private String dbName;

    private String dbHost;

    private String taskId;

    /**
     * 是不是子包
     */
    private boolean isChild;

    private List<MergeServerVO> childServer;


    /**
     * Creates the list on the first add, since both constructors can leave it null.
     */
    public void addChildServer(MergeServerVO childServer) {
        if(this.childServer == null) {
            this.childServer = new ArrayList<>();
        }
        this.childServer.add(childServer);
    }
}
