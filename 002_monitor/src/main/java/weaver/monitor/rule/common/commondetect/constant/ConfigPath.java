package weaver.monitor.rule.common.commondetect.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * The files and folders of the monitor's settings and temporary files.
 */
public class ConfigPath {

    /** the switches of the monitor's jobs (update-redis, disableNacos, ...): app/config/param.properties */
    public static final String PARAM_PATH = RuntimeUtil.getExtConfigFilePath() + File.separator + "param.properties";

    /** the container upgrade's settings (enableAutoDeploy, valuesYamlPath, autoUpdateImageMode, testAuto): app/config/docker.properties */
    public static final String DOCKER_CONFIG_PATH = RuntimeUtil.getExtConfigFilePath() + File.separator + "docker.properties";

    /** the uploads waiting to be used (e.g. redis-update/), ending with the separator */
    public static final String TEMP_DIR_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "temp" + File.separator;
}
