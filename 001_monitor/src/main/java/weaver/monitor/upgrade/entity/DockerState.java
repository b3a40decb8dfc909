package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.upgrade.util.FileUtils;

/**
 * A step group of the container upgrade (UpDockerStateHandler): the operations of State plus the
 * container's own (configFileProcess, productImage, autoUpdateImage). A state answers the
 * operations it does and null for the others.
 */
public abstract class DockerState extends State {

    /** the progress the state's messages carry */
    protected float percent;
    protected UpgradeLogger uplogger = new UpgradeLogger();
    protected FileUtils fileUtils = new FileUtils();
    protected ServerAction action = ServerAction.getInstance();

    public JSONObject configFileProcess(HttpServletRequest request) {
        return null;
    }

    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    public JSONObject autoUpdateImage(HttpServletRequest request) {
        return null;
    }
}
