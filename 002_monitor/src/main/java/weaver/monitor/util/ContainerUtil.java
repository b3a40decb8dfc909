/*
 * Decides whether the monitor runs in a container by reading containerType from an upgrade
 * settings properties file under the monitor root. It passes namespace reads and writes straight
 * through to BaseTools. isNewContainerDeploy narrows isContainerDeploy by also requiring
 * BaseTools.existNamespace. A nested value type holds two fixed lists of warning entries, each
 * pairing a display name with an id.
 */
package weaver.monitor.util;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.k8s.BaseTools;

public final class ContainerUtil {

    /**
     * Resolved once at class load from RuntimeUtil.E_MONITOR_ROOT_PATH, so the settings path below
     * is absolute and fixed for the life of the process.
     */
    public static final String EMONITOR_ROOT_PATH = new File(RuntimeUtil.E_MONITOR_ROOT_PATH).getAbsolutePath();

    public static final String UPGRADE_CENTER_PATH = EMONITOR_ROOT_PATH + File.separator + "app" + File.separator +
            "upgradeCenter" + File.separator;

    public static final String UPGRADE_SETTING = UPGRADE_CENTER_PATH + File.separator + "config" +
            File.separator + "upgradeSetting.properties" + File.separator;

    public static boolean isContainerDeploy() {
        // A null or empty value falls back to no-container, which matches neither docker nor k8s,
        // so the result is false. The comparison ignores case, so Docker or K8S also count.
        String containerType = StrUtil.emptyToDefault(PropUtil.getProperties(UPGRADE_SETTING, "containerType"), "no"
                + "-container");
        return StrUtil.equalsAnyIgnoreCase(containerType, "docker", "k8s");
    }

    public static boolean isNewContainerDeploy() {
        // Because of short-circuiting, BaseTools.existNamespace is called only when the settings
        // file names docker or k8s.
        return isContainerDeploy() && BaseTools.existNamespace();
    }

    public static boolean setK8sNamespace(String namespace){
        return BaseTools.setNamespace(namespace);
    }

    public static String getK8sNamespace(){
        return BaseTools.getNamespace();
    }


    private ContainerUtil() {
        // Throwing here keeps even reflective construction from producing an instance.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Lombok generates getters, setters, equals, hashCode and toString, plus a constructor that
     * takes warnName and then id.
     */
    @Data
    @AllArgsConstructor
    public static class ContainerDeleteWarnOption {
        private String warnName;
        private String id;

        /**
         * Seventeen entries are built by double-brace initialisation, which creates an anonymous
         * ArrayList subclass. The field is public, static and not final, so callers can change or
         * replace the shared list.
         */
        public static List<ContainerDeleteWarnOption> containerDeletedWarnOptions = new ArrayList<ContainerDeleteWarnOption>() {{
            add(new ContainerDeleteWarnOption("服务器时间差告警(s)", "1c2e6be1-1cd8-4dc9-a8fc-eda3e45eb530"));
            add(new ContainerDeleteWarnOption("日志目录大小增长速度(mb/min)", "3d93fb08-5116-feb4-20b3-a8d8273ee4eb"));
            add(new ContainerDeleteWarnOption("操作系统杀服务进程告警", "52d10070-f406-3469-e55f-cdbe0aa46842"));
            add(new ContainerDeleteWarnOption("服务器编码设置错误", "5312a427-ec17-4569-9470-27bd70f38de4"));
            add(new ContainerDeleteWarnOption("服务目录文件权限告警", "6b2b27a8-c406-747d-74ee-1ba2d974108a"));
            add(new ContainerDeleteWarnOption("日志大小(mb)", "6e3777bf-f20e-fbed-6550-ceed90e5bd8c"));
            add(new ContainerDeleteWarnOption("代理失联告警", "6f57ef66-5b9b-1a21-2594-c0fab14400b7"));
            add(new ContainerDeleteWarnOption("服务进程权限异常", "780a0796-c189-421d-8eca-2e2b64e5220a"));
            add(new ContainerDeleteWarnOption("日志关键字告警", "8a9c98ce-2180-c9c3-fe62-1b7d500a970f"));
            add(new ContainerDeleteWarnOption("服务数据库连接状态", "a09a3bbd-d375-baa0-39ff-10251e6291ac"));
            add(new ContainerDeleteWarnOption("日志目录大小(mb)", "a510c3de-3414-c08b-0fda-b952d7f185fd"));
            add(new ContainerDeleteWarnOption("nfs挂载告警", "b7a0b475-e7b4-4b8e-a263-5be333426c54"));
            add(new ContainerDeleteWarnOption("服务核心配置文件修改告警恢复", "c4ccf13e-9f91-8c8e-e2a9-b6ef99902b27"));
            add(new ContainerDeleteWarnOption("服务核心配置文件发生变动", "eb883399-a37c-a835-b8d7-d7a2f5a2c50b"));
            add(new ContainerDeleteWarnOption("Nacos-AccessLog被开启", "f147cb24-e274-4099-95a0-15632c09f362"));
            add(new ContainerDeleteWarnOption("服务器根目录及临时目录磁盘占用", "feab4add-d381-de13-8e44-17889459927b"));
            add(new ContainerDeleteWarnOption("Nfs挂载目录权限", "2bf6dbca-8c1b-dbd8-4222-1f7445a43018"));
        }};

        /**
         * Two entries, kept apart from the list above and built the same way.
         */
        public static List<ContainerDeleteWarnOption> containerCancelDeleteWarnOptions = new ArrayList<ContainerDeleteWarnOption>() {{
            add(new ContainerDeleteWarnOption("服务异常停止告警", "2e8dfc75-52a7-2926-3367-37df2116d087"));
            add(new ContainerDeleteWarnOption("用户在运维平台停止服务", "fbe78c06-859b-8fce-6269-7dca9f9185be"));
        }};
    }
}
