/*
 * Writes a snapshot of the system version and of the packages the repository holds with status
 * UPGRADED as one JSON file under GCONSTUClient.upManifestPath. It answers with a success object
 * that also carries the file's absolute path, and it reloads the environment info from TaskManager
 * before reading the version.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;

/**
 * The system version snapshot: the version and the packages upgraded with, written to
 * upManifestPath/sysVersionSnap_<time>.json.
 */
public class VersionExprotUtil {

    public JSONObject exprotSysVersionSnapAfterUpgradeFinish() throws Exception {
        TaskManager taskManager = TaskManager.getInstance();
        taskManager.reloadEnvInfo();
        // The true flag makes fastjson keep insertion order, so sysVersion comes before packages
        // in the file.
        JSONObject snap = new JSONObject(true);
        snap.put("sysVersion", taskManager.envInfo.getSysVersion());
        snap.put("packages", new UpPackageFileRepositoryImpl().getAllPackages(UpPackageFile.PackageStatusEnum.UPGRADED));
        // The name is stamped to the second, so two exports in the same second get the same name
        // and the later write replaces the earlier file.
        File file = new File(GCONSTUClient.upManifestPath, "sysVersionSnap_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), snap.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject res = UpHelper.successed("导出版本文件" + file.getName() + "成功");
        res.put("filePath", file.getAbsolutePath());
        return res;
    }
}
