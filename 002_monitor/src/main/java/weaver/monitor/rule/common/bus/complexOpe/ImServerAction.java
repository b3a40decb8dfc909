/*
 * Writes the given system version as sysVersion into im.properties in the external config
 * directory. It reports the outcome as a success flag with a message instead of throwing.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import java.io.File;

import cn.hutool.setting.dialect.Props;
import cn.hutool.core.io.FileUtil;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.Util;

/**
 * The IM server's actions: after an upgrade its configuration (app/config/im.properties) is told
 * the system version it now serves.
 */
public class ImServerAction {

    private static final ImServerAction instance = new ImServerAction();

    public static ImServerAction getInstance() {
        return instance;
    }

    public static UpdateImPropResult updateImPropAfterUpgrade(String sysVersion) {
        // A blank version fails before the file is touched.
        if (Util.isBlank(sysVersion)) {
            return new UpdateImPropResult(false, "系统版本号为空，无法更新IM配置");
        }
        File file = new File(RuntimeUtil.getExtConfigFilePath(), "im.properties");
        try {
            // Creates the file and any missing parent directories first, so loading works even on
            // the first run.
            FileUtil.touch(file);
            Props props = new Props(file, "UTF-8");
            // All other keys already in the file are loaded and written back; only sysVersion is
            // set or replaced.
            props.setProperty("sysVersion", sysVersion.trim());
            props.store(file.getAbsolutePath());
            return new UpdateImPropResult(true, "IM配置系统版本号更新为" + sysVersion.trim());
        } catch (Exception e) {
            return new UpdateImPropResult(false, "写入" + file + "失败：" + e.getMessage());
        }
    }

    public static class UpdateImPropResult {
        private final boolean success;
        private final String msg;

        public UpdateImPropResult(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }
    }
}
