/*
 * Holds the display values for a container health check, where showName is a short status label
 * and showDetail is its longer text, built through fixed-state and parameterized static factories.
 */
package weaver.monitor.vo.container;

import lombok.AllArgsConstructor;
import lombok.Data;

// 健康检查结果 完全不存活和部分存活
@Data
@AllArgsConstructor
public class ContainerHealthVO {

    private String showName;
    private String showDetail;


    public static ContainerHealthVO CHECKING() {
        return new ContainerHealthVO("检查中", "正在检查状态，请稍等");
    }


    public static ContainerHealthVO STARTING() {
        return new ContainerHealthVO("正在启动", "正在启动中，请稍等");
    }

    public static ContainerHealthVO NOT_STARTED() {
        return new ContainerHealthVO("未启动", "未启动");
    }


    public static ContainerHealthVO UNKNOWN() {
        return new ContainerHealthVO("未知状态", "未知状态");
    }

    public static ContainerHealthVO NOT_DEPLOYED() {
        return new ContainerHealthVO("容器未部署", "容器未部署");
    }

    public static ContainerHealthVO CHECK_ERROR() {
        return new ContainerHealthVO("检测异常，请刷新重试", "检测异常，请刷新重试");
    }

    /**
     * Uses the same text for both the label and the detail.
     */
    public static ContainerHealthVO newHealth(String showName) {
        return new ContainerHealthVO(showName, showName);
    }

    public static ContainerHealthVO newNormalHealth(String showDetail) {
        return new ContainerHealthVO("正常", showDetail);
    }

    /**
     * The "异常" label makes ServerDeployVO set healthColor to 0, and CHECK_ERROR's label also
     * contains it, so that state is colored the same way.
     */
    public static ContainerHealthVO newErrorHealth(String showDetail) {
        return new ContainerHealthVO("异常", showDetail);
    }

    public static ContainerHealthVO newPartHealth(String showDetail) {
        return new ContainerHealthVO("部分正常", showDetail);
    }

    /**
     * With startingNum 2 the label reads "正在启动2个节点", and a null count appears as "null".
     */
    public static ContainerHealthVO newStartingHealth(Integer startingNum, String showDetail) {
        return new ContainerHealthVO("正在启动" + startingNum + "个节点", showDetail);
    }

}
