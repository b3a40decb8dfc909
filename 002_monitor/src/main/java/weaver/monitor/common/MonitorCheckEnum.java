/*
 * Ties each operation constant to an identifying file name and builds, per constant, a fixed list
 * of MonitorCheck entries linking that file name to other operation file names. A caller first
 * resolves a file name to a constant with fromFileName, then calls getOperationList on it; the
 * only state the two steps share is the constructor-set value string. In every entry the apiJson
 * is the owning constant's file name and the checkJson names one operation file, and one memo
 * label covers the whole list.
 */
package weaver.monitor.common;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.MonitorCheck;

public enum MonitorCheckEnum {
    /**
     * This is the only list with seven entries: its checkJson values cover every constant's file
     * name, its own included. Each other constant leaves its own name out and has six.
     */
    UPDATE_MASTER_ADN_ROBOT("updateMasterAndRobot.json") {
        @Override
        public List<MonitorCheck> getOperationList() {
            // A new list and new entries are built on every call, so a caller can change the
            // result without affecting later calls.
            List<MonitorCheck> result = new ArrayList<>();
            // All entries here share apiJson updateMasterAndRobot.json and memo 版本升级; only
            // checkJson varies, in the order written.
            result.add(MonitorCheck.builder().apiJson("updateMasterAndRobot.json").checkJson("updateMasterAndRobot.json").memo("版本升级").build());
            result.add(MonitorCheck.builder().apiJson("updateMasterAndRobot.json").checkJson("increment_install.json").memo("版本升级").build());
            result.add(MonitorCheck.builder().apiJson("updateMasterAndRobot.json").checkJson("auto_install.json").memo("版本升级").build());
            result.add(MonitorCheck.builder().apiJson("updateMasterAndRobot.json").checkJson("al_auto_install.json").memo("版本升级").build());
            result.add(MonitorCheck.builder().apiJson("updateMasterAndRobot.json").checkJson("migration_createTaskId.json").memo("版本升级").build());
            result.add(MonitorCheck.builder().apiJson("updateMasterAndRobot.json").checkJson("emonitorUp_getAllServerByTaskId.json").memo("版本升级").build());
            result.add(MonitorCheck.builder().apiJson("updateMasterAndRobot.json").checkJson("file_sync").memo("版本升级").build());
            return result;
        }
    },
    /**
     * Six entries, one per other constant; checkJson skips increment_install.json itself.
     */
    INCREMENT_INSTALL("increment_install.json") {
        @Override
        public List<MonitorCheck> getOperationList() {
            List<MonitorCheck> result = new ArrayList<>();
            result.add(MonitorCheck.builder().apiJson("increment_install.json").checkJson("updateMasterAndRobot.json").memo("补充安装").build());
            result.add(MonitorCheck.builder().apiJson("increment_install.json").checkJson("auto_install.json").memo("补充安装").build());
            result.add(MonitorCheck.builder().apiJson("increment_install.json").checkJson("al_auto_install.json").memo("补充安装").build());
            result.add(MonitorCheck.builder().apiJson("increment_install.json").checkJson("migration_createTaskId.json").memo("补充安装").build());
            result.add(MonitorCheck.builder().apiJson("increment_install.json").checkJson("emonitorUp_getAllServerByTaskId.json").memo("补充安装").build());
            result.add(MonitorCheck.builder().apiJson("increment_install.json").checkJson("file_sync").memo("补充安装").build());
            return result;
        }
    },
    /**
     * Six entries; unlike the neighbouring lists, increment_install.json comes before
     * updateMasterAndRobot.json.
     */
    AUTO_INSTALL("auto_install.json") {
        @Override
        public List<MonitorCheck> getOperationList() {
            List<MonitorCheck> result = new ArrayList<>();
            result.add(MonitorCheck.builder().apiJson("auto_install.json").checkJson("increment_install.json").memo("安装").build());
            result.add(MonitorCheck.builder().apiJson("auto_install.json").checkJson("updateMasterAndRobot.json").memo("安装").build());
            result.add(MonitorCheck.builder().apiJson("auto_install.json").checkJson("al_auto_install.json").memo("安装").build());
            result.add(MonitorCheck.builder().apiJson("auto_install.json").checkJson("migration_createTaskId.json").memo("安装").build());
            result.add(MonitorCheck.builder().apiJson("auto_install.json").checkJson("emonitorUp_getAllServerByTaskId.json").memo("安装").build());
            result.add(MonitorCheck.builder().apiJson("auto_install.json").checkJson("file_sync").memo("安装").build());
            return result;
        }
    },
    /**
     * Six entries with memo 单体安装; checkJson skips al_auto_install.json itself.
     */
    AL_AUTO_INSTALL("al_auto_install.json") {
        @Override
        public List<MonitorCheck> getOperationList() {
            List<MonitorCheck> result = new ArrayList<>();
            result.add(MonitorCheck.builder().apiJson("al_auto_install.json").checkJson("updateMasterAndRobot.json").memo("单体安装").build());
            result.add(MonitorCheck.builder().apiJson("al_auto_install.json").checkJson("increment_install.json").memo("单体安装").build());
            result.add(MonitorCheck.builder().apiJson("al_auto_install.json").checkJson("auto_install.json").memo("单体安装").build());
            result.add(MonitorCheck.builder().apiJson("al_auto_install.json").checkJson("migration_createTaskId.json").memo("单体安装").build());
            result.add(MonitorCheck.builder().apiJson("al_auto_install.json").checkJson("emonitorUp_getAllServerByTaskId.json").memo("单体安装").build());
            result.add(MonitorCheck.builder().apiJson("al_auto_install.json").checkJson("file_sync").memo("单体安装").build());
            return result;
        }
    },

    /**
     * Six entries pairing migration_createTaskId.json with the other six file names, all with memo
     * 全系统迁移.
     */
    MIGRATION_CREATE("migration_createTaskId.json") {
        @Override
        public List<MonitorCheck> getOperationList() {
            List<MonitorCheck> result = new ArrayList<>();
            result.add(MonitorCheck.builder().apiJson("migration_createTaskId.json").checkJson("updateMasterAndRobot.json").memo("全系统迁移").build());
            result.add(MonitorCheck.builder().apiJson("migration_createTaskId.json").checkJson("increment_install.json").memo("全系统迁移").build());
            result.add(MonitorCheck.builder().apiJson("migration_createTaskId.json").checkJson("auto_install.json").memo("全系统迁移").build());
            result.add(MonitorCheck.builder().apiJson("migration_createTaskId.json").checkJson("al_auto_install.json").memo("全系统迁移").build());
            result.add(MonitorCheck.builder().apiJson("migration_createTaskId.json").checkJson("emonitorUp_getAllServerByTaskId.json").memo("全系统迁移").build());
            result.add(MonitorCheck.builder().apiJson("migration_createTaskId.json").checkJson("file_sync").memo("全系统迁移").build());
            return result;
        }
    },
    /**
     * The constant name and its file name differ, so a lookup must pass
     * emonitorUp_getAllServerByTaskId.json, not the constant name.
     */
    MONITOR_UP_CREATE_TASK("emonitorUp_getAllServerByTaskId.json") {
        @Override
        public List<MonitorCheck> getOperationList() {
            List<MonitorCheck> result = new ArrayList<>();
            result.add(MonitorCheck.builder().apiJson("emonitorUp_getAllServerByTaskId.json").checkJson("updateMasterAndRobot.json").memo("服务升级").build());
            result.add(MonitorCheck.builder().apiJson("emonitorUp_getAllServerByTaskId.json").checkJson("increment_install.json").memo("服务升级").build());
            result.add(MonitorCheck.builder().apiJson("emonitorUp_getAllServerByTaskId.json").checkJson("auto_install.json").memo("服务升级").build());
            result.add(MonitorCheck.builder().apiJson("emonitorUp_getAllServerByTaskId.json").checkJson("al_auto_install.json").memo("服务升级").build());
            result.add(MonitorCheck.builder().apiJson("emonitorUp_getAllServerByTaskId.json").checkJson("migration_createTaskId.json").memo("服务升级").build());
            result.add(MonitorCheck.builder().apiJson("emonitorUp_getAllServerByTaskId.json").checkJson("file_sync").memo("服务升级").build());
            return result;
        }
    },

    /**
     * The only file name without a .json suffix, so fromFileName("file_sync.json") returns null.
     * Its list has six entries ending with emonitorUp_getAllServerByTaskId.json.
     */
    FILE_SYNC("file_sync") {
        @Override
        public List<MonitorCheck> getOperationList() {
            List<MonitorCheck> result = new ArrayList<>();
            result.add(MonitorCheck.builder().apiJson("file_sync").checkJson("updateMasterAndRobot.json").memo("文件同步").build());
            result.add(MonitorCheck.builder().apiJson("file_sync").checkJson("increment_install.json").memo("文件同步").build());
            result.add(MonitorCheck.builder().apiJson("file_sync").checkJson("auto_install.json").memo("文件同步").build());
            result.add(MonitorCheck.builder().apiJson("file_sync").checkJson("al_auto_install.json").memo("文件同步").build());
            result.add(MonitorCheck.builder().apiJson("file_sync").checkJson("migration_createTaskId.json").memo("文件同步").build());
            result.add(MonitorCheck.builder().apiJson("file_sync").checkJson("emonitorUp_getAllServerByTaskId.json").memo("文件同步").build());
            return result;
        }
    };

    /**
     * Each constant supplies its own body. The existing lists name every other constant's file
     * name, so a newly added constant appears in none of them until entries are added by hand.
     */
    public abstract List<MonitorCheck> getOperationList();

    /**
     * Identifying file name set by the constructor and read only by fromFileName, which calls
     * equals on it, so it must not be null.
     */
    private String value;

    MonitorCheckEnum(String value) {
        this.value = value;
    }

    /**
     * Linear scan over values(); matching is exact and case sensitive. A null or unknown name
     * returns null, e.g. "Auto_Install.json" finds nothing.
     */
    public static MonitorCheckEnum fromFileName(String fileName) {
        for (MonitorCheckEnum enumValue : MonitorCheckEnum.values()) {
            if (enumValue.value.equals(fileName)) {
                return enumValue;
            }
        }
        return null; // Return null if no matching filename is found
    }
}
