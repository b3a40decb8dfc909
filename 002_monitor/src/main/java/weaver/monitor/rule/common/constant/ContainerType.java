/*
 * Deployment kinds with integer codes read back through getContainerType: docker is 2, k8s is 1
 * and physical deployment is 0.
 */
package weaver.monitor.rule.common.constant;

public enum ContainerType {
    /**
     * docker容器
     */
    DEPLOY_DOCKER(2),
    /**
     * k8s容器
     */
    DEPLOY_K8S(1),
    /**
     * 物理部署
     */
    DEPLOY_NORMAL(0);


    private Integer containerType;

    private ContainerType(Integer containerType) {
        this.containerType = containerType;
    }

    public Integer getContainerType() {
        return containerType;
    }

}
