/*
 * Builds the display row for a server deployed on Kubernetes from either Deployment or StatefulSet
 * information plus a health value. Both build overloads start from preBuilder, which fixes the
 * container-deploy type. They then fill the same fields and differ only in where ready and podNum
 * are read from.
 */
package weaver.monitor.vo.container;

import cn.hutool.core.collection.CollectionUtil;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.rule.common.constant.ContainerType;
import weaver.monitor.rule.common.constant.container.DeploymentOperation;
import weaver.monitor.rule.common.entity.IncludeServer;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ServerDeployVO {
    private String serverName;
    /**
     * Both build methods set this through preBuilder to the value of ContainerType.DEPLOY_K8S.
     */
    private Integer isContainerDeploy;
    private String images;
    private Integer port;
    private String ready;

    private ContainerHealthVO health;
    //1 为正常 ，0 为异常
    private Integer healthColor;
    //是否允许操作
    private Boolean allowOp;
    private Long podNum;

    private List<DeploymentOperation> operations;

    private List<IncludeServer> includeServers;

    /**
     * podNum comes from the up-to-date count. healthColor is 0 when the health label contains "异常"
     * and 1 otherwise, and a call with no operations gives an empty list.
     */
    public static ServerDeployVO build(String serverName, BaseTools.DeploymentInfo deploymentInfo, ContainerHealthVO health, boolean allowOp, DeploymentOperation... deploymentOperation) {


        return preBuilder(ContainerType.DEPLOY_K8S.getContainerType())
            .serverName(serverName)
            .ready(deploymentInfo.getReady())
            .podNum(deploymentInfo.getUpToDate())
            .images(deploymentInfo.getImages())
            .port(KubectlTools.getIntPort(serverName))
            .health(health)
            .allowOp(allowOp)
            .healthColor(health.getShowName().contains("异常") ? 0 : 1)
            .operations(CollectionUtil.newArrayList(deploymentOperation))
            .build();
    }


    /**
     * Returns an unfinished builder so callers can add more fields before build().
     */
    public static ServerDeployVOBuilder preBuilder(Integer deploy) {
        return ServerDeployVO.builder()
            .isContainerDeploy(deploy);
    }

    public static ServerDeployVO build(String serverName, BaseTools.StatefulsetsInfo statefulsetsInfo, ContainerHealthVO health, boolean allowOp, DeploymentOperation... deploymentOperation) {

        return preBuilder(ContainerType.DEPLOY_K8S.getContainerType())
            .serverName(serverName)
            .ready(statefulsetsInfo.getReady())
            .podNum(Long.parseLong(statefulsetsInfo.getReady().split("/")[1]))
            .images(statefulsetsInfo.getImages())
            .port(KubectlTools.getIntPort(serverName))
            .health(health)
            .allowOp(allowOp)
            .healthColor(health.getShowName().contains("异常") ? 0 : 1)
            .operations(CollectionUtil.newArrayList(deploymentOperation))
            .build();
    }
}
