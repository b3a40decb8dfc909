/*
 * Loads the monitor platform's settings once at Spring startup and publishes them as static fields
 * that the rest of the program reads through the is* predicates and accessors. init reads
 * app.properties and package/config/install.properties under AnsibleConfig.E_MONITOR_ROOT_PATH and
 * applies per-key defaults. It validates the middleware type names with checkLegal, maps them to
 * MidType values, and works out the middleware's absolute install path from JVM system properties.
 * It then starts a background thread that writes and enables a systemd unit for the platform's
 * start, restart and stop scripts. refreshWithAnsible and refreshDisableShell later change
 * withAnsible and disableShell at runtime and write them back to app.properties.
 */
package weaver.monitor.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

import weaver.monitor.common.MidType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.monitor.common.LogUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

/**
 * The ansibleConfig bean is created before this one, so init runs only after it; init reads
 * AnsibleConfig.E_MONITOR_ROOT_PATH to locate both properties files.
 */
@DependsOn("ansibleConfig")
@Configuration
public class PlatformConfigHelper {

    /** 为true时isXC返回true */
    public static boolean withJar;
    /** 运维平台的中间件类型 */
    public static String midType;
    /** 代理机的中间件类型，为空时使用midType */
    public static String robotMidType;
    /** 修改微服务的中间件类型 midType表示基础组件的中间件类型，而该字段专门表示微服务的中间件类型 */
    public static String ServicesMidType;
    /** 目标中间件类型 主要和migration配合 定义服务需要切换到的中间件类型 */
    public static String migrationTarget;
    /** 私钥地址 */
    public static String priKeyPath;
    /** 运维平台中间件类型枚举 */
    public static MidType midTypeEnum;

    /** 微服务中间件类型枚举 */
    public static MidType ServicesMidTypeEnum;

    /** 代理机中间件类型 */
    public static MidType robotmidTypeEnum;
    /** 不用遍历寻找中间件路径的自定义中间件路径，填写以后监控直接使用此路径 */
    public static String customMidPath;
    /** 禁用shell */
    public static boolean disableShell;
    /** 是否使用ansible */
    public static boolean withAnsible = true;

    /**
     * Taken from jdk_dir in install.properties by init, or set later by setJdkPath; initService
     * puts it into JAVA_HOME in the systemd unit.
     */
    public static String jdkPath;
    /**
     * Default until init runs. init keeps "jdk17" only when install.properties says exactly that
     * and otherwise stores "jdk8", so "JDK17" or an absent key gives "jdk8".
     */
    public static String usejdk = "jdk17";
    /**
     * Kept as "0" when install.properties has no useipv6 key; any other value is stored exactly as
     * read.
     */
    public static String useipv6 = "0";

    // 中间件安装路径
    public static String monitorMidPath;

    /**
     * True unless app.properties has OnetoMany set to exactly "false"; an absent key or "False"
     * both give true.
     */
    public static boolean OnetoMany;
    /**
     * An absent withsudo key gives true; otherwise only the trimmed text "true" does, so " true "
     * gives true and "yes" gives false.
     */
    public static boolean withsudo;

    public static boolean besWithPasswd; // bes是否开启密码
    public static boolean newDeployType; // 是否使用新部署方式
    public static boolean allContainer; // 是否全容器环境
    public static boolean newRobotDeployType; // 代理机是否使用新部署方式

    /**
     * Runs once after the bean is built, and a RuntimeException from checkLegal or from the
     * missing-path check stops startup. The order matters: the raw strings are read first,
     * checkLegal validates them, and only then are they mapped to MidType values, so
     * getMidTypeenum receives known names.
     */
    @PostConstruct
    public void init() {
        String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator
                + "app.properties";
        Properties properties = PropUtil.getProperties(new File(appProperties));
        String installproperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "package"
                + File.separator + "config" + File.separator + "install.properties";
        String jdk_dir = PropUtil.getProperties(new File(installproperties))
                .getProperty("jdk_dir");
        usejdk = PropUtil.getProperties(new File(installproperties)).getProperty("usejdk");
        if (usejdk != null && usejdk.equals("jdk17")) {
            usejdk = "jdk17";
        } else {
            usejdk = "jdk8";
        }
        useipv6 = PropUtil.getProperties(new File(installproperties)).getProperty("useipv6");
        if (useipv6 == null) {
            useipv6 = "0";
        }
        // withJar is true only for the exact text "1"; "true" or an absent key gives false.
        withJar = StringUtils.equals("1", properties.getProperty("withJar"));
        midType = properties.getProperty("midType");
        priKeyPath = properties.getProperty("priKeyPath");
        migrationTarget = properties.getProperty("migrationTarget");
        robotMidType = properties.getProperty("robotMidType");
        ServicesMidType = properties.getProperty("ServicesMidType");
        // A blank value is stored as an empty string; any other value has its surrounding spaces
        // trimmed.
        customMidPath = StringUtils.isBlank(properties.getProperty("customMidPath")) ? ""
                : properties.getProperty("customMidPath").trim();
        String sudo = properties.getProperty("withsudo");
        withsudo = sudo == null ? true
                : StringUtils.equals("true", properties.getProperty("withsudo").trim());

        // disableShell needs exactly "1", while withAnsible stays true unless the key is exactly
        // "0", so an absent withAnsible key keeps Ansible on.
        disableShell = StringUtils.equals("1", properties.getProperty("disableShell"));
        withAnsible = !StringUtils.equals("0", properties.getProperty("withAnsible"));
        jdkPath = jdk_dir;
        OnetoMany = !StringUtils.equals("false", properties.getProperty("OnetoMany"));
        // besWithPasswd defaults to true like OnetoMany; newDeployType and allContainer default to
        // false and need exactly "true".
        besWithPasswd = !StringUtils.equals("false", properties.getProperty("besWithPasswd"));
        newDeployType = StringUtils.equals("true", properties.getProperty("newDeployType"));
        allContainer = StringUtils.equals("true", properties.getProperty("allContainer"));
        // Must run after midType and the optional types are read and before the MidType mapping
        // below.
        checkLegal();
        // A middlepath system property that is set and not empty takes precedence over the
        // per-middleware lookup below.
        monitorMidPath = System.getProperty("middlepath");

        midTypeEnum = MidType.getMidTypeenum(midType);
        // The services and robot values go through the fallback accessors, so an unset
        // ServicesMidType or robotMidType maps to the same MidType as midType.
        ServicesMidTypeEnum = MidType.getMidTypeenum(ServicesMidType());
        robotmidTypeEnum = MidType.getMidTypeenum(robotMidType());

        // Starts true and is cleared when the key is absent, empty or exactly "false"; any other
        // text, such as "yes", leaves it true.
        newRobotDeployType = true;
        String deployType = properties.getProperty("newRobotDeployType");
        if (StringUtils.isEmpty(deployType) || deployType.equals("false")) {
            newRobotDeployType = false;
        }

        if (StringUtils.isEmpty(monitorMidPath)) {
            // monitorMidPath作为中间件的绝对路径 需要结合midType的实现动态去取值
            if (StringUtils.equals(MidType.APUSIC.getMidType(), midType)) {
                // Keeps the text before "aas/domains"; for example an instance root of
                // "/opt/apusic/aas/domains/d1" gives "/opt/apusic/".
                monitorMidPath = System.getProperty("com.apusic.aas.instanceRoot").split("aas/domains")[0];
            } else if (StringUtils.equals(MidType.TONGWEB.getMidType(), midType)) {
                monitorMidPath = System.getProperty("tongweb.base");
            } else if (StringUtils.equals(MidType.BES.getMidType(), midType)) {
                monitorMidPath = System.getProperty("bes.base");
                if (monitorMidPath != null) {
                    // For example a bes.base of "/opt/bes/E10/instances/i1" becomes "/opt/bes/";
                    // an unset bes.base leaves null for the check below.
                    monitorMidPath = monitorMidPath.split("E10/instances")[0];
                }
            } else if (StringUtils.equals(MidType.InforSuiteV10.getMidType(), midType)) {
                // Uses the parent directory of the install root, so "/opt/inforsuite/las" gives
                // "/opt/inforsuite".
                monitorMidPath = Paths
                        .get(System.getProperty("com.cvicse.loong.las.installRoot")).getParent()
                        .toAbsolutePath().toString();
            } else {
                // All remaining middleware types take the path from catalina.base.
                monitorMidPath = System.getProperty("catalina.base");
            }
        }
        // Only the literal midType "fwcn" may continue without a middleware path; any other type
        // with no path stops startup here.
        if (StringUtils.isEmpty(monitorMidPath) && !StringUtils.equals(midType, "fwcn")) {
            throw new RuntimeException("当前环境为" + midType + "环境，请确定是否使用的" + midType + "中间件启动!");
        }
        // A found path is made absolute and given a trailing separator, so "/opt/tomcat" becomes
        // "/opt/tomcat/"; an empty or null one is left as it is.
        monitorMidPath = StringUtils.isEmpty(monitorMidPath) ? monitorMidPath
                : new File(monitorMidPath).getAbsolutePath() + File.separator;
        System.out.println("当前运维平台使用中间件绝对地址为:" + monitorMidPath);

        System.out.println("withJar:" + withJar);
        System.out.println("midType:" + midType);
        System.out.println("customMidPath:" + customMidPath);
        System.out.println("disableShell:" + disableShell);
        System.out.println("withAnsible:" + withAnsible);
        System.out.println("jdkPath:" + jdkPath);
        System.out.println("monitorMidPath:" + monitorMidPath);
        System.out.println("OnetoMany:" + OnetoMany);
        System.out.println("newDeployType:" + newDeployType);
        System.out.println("allContainer:" + allContainer);
        System.out.println("开始添加运维平台自启动");
        // Returns at once, because the service setup runs on its own thread.
        initService();
    }

    /**
     * The brace placeholders are filled by initService with String.replace, so each must keep
     * exactly this spelling to be substituted.
     */
    public String getServiceFileTemplate() {
        return "[Unit]\n" +
                "Description=emonitor\n" +
                "After=network.target\n" +
                "\n" +
                "[Service]\n" +
                "Type=forking\n" +
                "Environment=\"JAVA_HOME={jdkPath}\"\n" +
                "User={user}\n" +
                "Group={Group}\n" +
                "\n" +
                "# file size\n" +
                "LimitFSIZE=infinity\n" +
                "# cpu time\n" +
                "LimitCPU=infinity\n" +
                "# virtual memory size\n" +
                "LimitAS=infinity\n" +
                "# open files\n" +
                "LimitNOFILE=65535\n" +
                "# processes/threads\n" +
                "LimitNPROC=65535\n" +
                "# locked memory\n" +
                "LimitMEMLOCK=infinity\n" +
                "# total threads (user+kernel)\n" +
                "TasksMax=infinity\n" +
                "TasksAccounting=false\n" +
                "\n" +
                "ExecStart={startShPath}\n" +
                "ExecReload={reStartShPath}\n" +
                "ExecStop={stopShPath}\n" +
                "PrivateTmp=true\n" +
                "\n" +
                "[Install]\n" +
                "WantedBy=multi-user.target";
    }

    /**
     * Runs the unit setup on a new thread so init does not wait for the shell commands. Any
     * failure in building the text, writing the file or running the commands is caught and only
     * logged, and startup goes on.
     */
    private void initService() {
        new Thread(() -> {
            try {
                String serviceFileTemplate = getServiceFileTemplate();
                // monitorMidPath already ends with a separator and Paths.get collapses the doubled
                // slash, giving for example "/opt/tomcat/startMonitor.sh", the same file
                // getMonitorScriptPath("start") names.
                String masterStartSh = Paths.get(monitorMidPath + "/startMonitor.sh").toString();
                String masterReStartSh = Paths.get(monitorMidPath + "/restartMonitor.sh").toString();
                String masterStopSh = Paths.get(monitorMidPath + "/stopMonitor.sh").toString();
                // The unit runs as the JVM's current user, and its group is set to the same name.
                String user = System.getProperty("user.name");
                serviceFileTemplate = serviceFileTemplate.replace("{jdkPath}", jdkPath)
                        .replace("{startShPath}", masterStartSh)
                        .replace("{reStartShPath}", masterReStartSh)
                        .replace("{stopShPath}", masterStopSh).replace("{pidPath}", "")
                        .replace("{user}", user).replace("{Group}", user);
                // The unit is first written to a local copy under the platform root and then
                // copied into /etc/systemd/system.
                String tmpFileDir = AnsibleConfig.E_MONITOR_ROOT_PATH + "/package/self_start_script/127.0.0.1";
                String tmpFilePath = tmpFileDir + File.separator + "emonitor-master.service";
                if (!new File(tmpFileDir).exists()) {
                    new File(tmpFileDir).mkdirs();
                }
                writeContent2File(tmpFilePath, serviceFileTemplate);
                // The copy must come before daemon-reload so systemd sees the new unit file, and
                // enable follows the reload.
                UtilShell.getInstance().doLinuxShell_java("cp " + tmpFilePath + " /etc/systemd/system", "");
                // 重新加载
                UtilShell.getInstance().doLinuxShell_java("systemctl daemon-reload", "");
                UtilShell.getInstance().doLinuxShell_java("systemctl enable  emonitor-master.service", "");
            } catch (Exception e) {
                LogUtil.writeLog("emonitorService:" + "添加运维平台自启动失败" + e.getMessage());
            }
        }).start();
    }

    /**
     * Creates missing parent directories and overwrites the file as UTF-8. A failed write is
     * thrown to the caller.
     */
    public static void writeContent2File(String filePath, String content) {
        try {
            // A path with no directory part has no parent, and the resulting exception is wrapped
            // below like any other write failure.
            if (!new File(filePath).getParentFile().exists()) {
                new File(filePath).getParentFile().mkdirs();
            }

            // try-with-resources closes the writer even when write or flush throws.
            try (OutputStreamWriter osw = new OutputStreamWriter(
                    new FileOutputStream(new File(filePath), false), "UTF-8")) {
                osw.write(content);
                osw.flush();
            }
        } catch (Exception e) {
            throw new IllegalStateException("写入文件失败:" + filePath, e);
        }
    }

    /**
     * Each configured type name must match some MidType's getMidType string exactly, including
     * case. midType is required, so null or an unknown value throws. The other three are checked
     * only when not empty, and ServicesMidType and robotMidType are compared through their
     * accessors, which return the raw value whenever it is not empty.
     */
    private void checkLegal() {
        if (Arrays.stream(MidType.values())
                .noneMatch(m -> m.getMidType().equals(PlatformConfigHelper.midType))) {
            throw new RuntimeException("未知的运维平台中间件类型" + midType);
        }
        if (StringUtils.isNotEmpty(ServicesMidType)
                && Arrays.stream(MidType.values())
                .noneMatch(m -> m.getMidType().equals(ServicesMidType()))) {
            throw new RuntimeException("未知的微服务中间件类型" + ServicesMidType);
        }
        if (StringUtils.isNotEmpty(robotMidType)
                && Arrays.stream(MidType.values())
                .noneMatch(m -> m.getMidType().equals(robotMidType()))) {
            throw new RuntimeException("未知的代理中间件类型" + robotMidType);
        }
        if (StringUtils.isNotEmpty(migrationTarget)
                && Arrays.stream(MidType.values())
                .noneMatch(m -> m.getMidType().equals(migrationTarget))) {
            throw new RuntimeException("未知的目标迁移中间件类型" + migrationTarget);
        }
    }

    /**
     * These predicates compare midType with one MidType's string, and each returns false while
     * midType is still null before init.
     */
    public static boolean isTongWeb() {
        return StringUtils.equals(MidType.TONGWEB.getMidType(), midType);
    }
    public static boolean isAasV9() {
        return StringUtils.equals(MidType.AAS.getMidType(), midType);
    }

    public static boolean isAasV10() {
        return StringUtils.equals(MidType.APUSIC.getMidType(), midType);
    }

    public static boolean isInforSuiteV10() {
        return StringUtils.equals(MidType.InforSuiteV10.getMidType(), midType);
    }

    public static boolean isBes() {
        return StringUtils.equals(MidType.BES.getMidType(), midType);
    }
    public static boolean isBes955() {
        return StringUtils.equals(MidType.BES955.getMidType(), midType);
    }

    public static boolean isTomcat() {
        return StringUtils.equals(MidType.TOMCAT.getMidType(), midType);
    }

    public static boolean isFwcn() {
        return StringUtils.equals(MidType.FWCN.getMidType(), midType);
    }

    public static boolean isPAS() {
        return StringUtils.equals(MidType.PAS.getMidType(), midType);
    }

    public static boolean isTAS() {
        return StringUtils.equals(MidType.TAS.getMidType(), midType);
    }

    /**
     * The isServices* predicates use ServicesMidType(), so they follow midType when no services
     * type is configured.
     */
    public static boolean isServicesTongWeb() {
        return StringUtils.equals(MidType.TONGWEB.getMidType(), ServicesMidType());
    }

    public static boolean isServicesPAS() {
        return StringUtils.equals(MidType.PAS.getMidType(), ServicesMidType());
    }

    public static boolean isServicesTongWeb8() {
        return StringUtils.equals(MidType.TONGWEB8.getMidType(), ServicesMidType());
    }

    public static boolean isServicesTAS() {
        return StringUtils.equals(MidType.TAS.getMidType(), ServicesMidType());
    }
    public static boolean isServicesAasV9() {
        return StringUtils.equals(MidType.AAS.getMidType(), ServicesMidType());
    }

    public static boolean isServicesAasV10() {
        return StringUtils.equals(MidType.APUSIC.getMidType(), ServicesMidType());
    }

    public static boolean isServicesAasV10cloud() {
        return StringUtils.equals(MidType.APUSICCloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesInforSuiteV10cloud() {
        return StringUtils.equals(MidType.InforSuiteV10Cloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesBes955cloud() {
        return StringUtils.equals(MidType.BES955Cloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesTongWebcloud() {
        return StringUtils.equals(MidType.TONGWEBCloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesTongWeb8cloud() {
        return StringUtils.equals(MidType.TONGWEB8Cloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesInforSuiteV10() {
        return StringUtils.equals(MidType.InforSuiteV10.getMidType(), ServicesMidType());
    }
    public static boolean isServicesBes() {
        return StringUtils.equals(MidType.BES.getMidType(), ServicesMidType());
    }

    public static boolean isServicesBes955() {
        return StringUtils.equals(MidType.BES955.getMidType(), ServicesMidType());
    }
    public static boolean isServicesTomcat() {
        return StringUtils.equals(MidType.TOMCAT.getMidType(), ServicesMidType());
    }

    /**
     * The isRobot* predicates use robotMidType() and so also fall back to midType when no robot
     * type is set.
     */
    public static boolean isRobotTongWeb() {
        return StringUtils.equals(MidType.TONGWEB.getMidType(), robotMidType());
    }
    public static boolean isRobotAasV9() {
        return StringUtils.equals(MidType.AAS.getMidType(), robotMidType());
    }
    public static boolean isRobotPAS() {
        return StringUtils.equals(MidType.PAS.getMidType(), robotMidType());
    }

    public static boolean isRobotTAS() {
        return StringUtils.equals(MidType.TAS.getMidType(), robotMidType());
    }

    public static boolean isRobotAasV10() {
        return StringUtils.equals(MidType.APUSIC.getMidType(), robotMidType());
    }

    public static boolean isRobotInforSuiteV10() {
        return StringUtils.equals(MidType.InforSuiteV10.getMidType(), robotMidType());
    }

    public static boolean isRobotBes() {
        return StringUtils.equals(MidType.BES.getMidType(), robotMidType());
    }
    public static boolean isRobotBes955() {
        return StringUtils.equals(MidType.BES955.getMidType(), robotMidType());
    }
    public static boolean isRobotTomcat() {
        return StringUtils.equals(MidType.TOMCAT.getMidType(), robotMidType());
    }

    public static boolean isRobotFwcn() {
        return StringUtils.equals(MidType.FWCN.getMidType(), robotMidType());
    }

    /**
     * Returns withJar, the app.properties flag that init sets only for the value "1".
     */
    public static boolean isXC() {
        return withJar;
    }
    public static boolean isNotXC() {
        return !isXC();
    }
    public static boolean isNewDeployType() {
        return newDeployType;
    }

    public static boolean isAllContainer() {
        return allContainer;
    }

    /**
     * A null or empty argument stores an empty string; a relative path is resolved against the JVM
     * working directory.
     */
    public static void setJdkPath(String jdkPath) {
        PlatformConfigHelper.jdkPath = StringUtils.isEmpty(jdkPath) ? ""
                : new File(jdkPath).getAbsolutePath();
    }

    /**
     * 刷新是否使用ansible，并写入app.properties
     * 
     * @param withAnsible 0关 1开
     */
    public static void refreshWithAnsible(Integer withAnsible) {
        // Only 0 and 1 are accepted; null or any other number is ignored, and neither the file nor
        // the field changes.
        if (withAnsible != null && (withAnsible == 0 || withAnsible == 1)) {
            String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator
                    + "app.properties";
            PropUtil.putSafeProperties(appProperties, "withAnsible", withAnsible + "");
            PlatformConfigHelper.withAnsible = withAnsible == 1;
            System.out.println("refreshWithAnsible " + withAnsible + " " + PlatformConfigHelper.withAnsible);
        }
    }

    /**
     * Unlike refreshWithAnsible, any non-null number is written. Only 1 turns shell off, so 2 is
     * stored as "2" and disableShell becomes false, which init also reads as false after a
     * restart.
     */
    public static void refreshDisableShell(Integer disableShell) {
        if (disableShell == null) {
            return;
        }
        String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator
                + "app.properties";
        PropUtil.putSafeProperties(appProperties, "disableShell", disableShell + "");
        PlatformConfigHelper.disableShell = disableShell == 1;
    }

    // 未单独配置时回退到midType
    public static String robotMidType() {
        return StringUtils.isNotEmpty(robotMidType) ? robotMidType : midType;
    }

    /**
     * Same fallback as robotMidType(): a null or empty ServicesMidType yields midType.
     */
    public static String ServicesMidType() {
        return StringUtils.isNotEmpty(ServicesMidType) ? ServicesMidType : midType;
    }

    /**
     * Paths.get normalizes the stored text, so "/opt//mid/" is returned as "/opt/mid".
     */
    public static String getCustomMidPath() {
        return StringUtils.isBlank(customMidPath) ? "" : Paths.get(customMidPath).toString();
    }

    /**
     * Builds the path from the action, so "start", "restart" and "stop" name the same three
     * scripts the systemd unit runs; monitorMidPath must already be set by init.
     */
    public static String getMonitorScriptPath(String action) {
        return new File(monitorMidPath, action + "Monitor.sh").getAbsolutePath();
    }
}
