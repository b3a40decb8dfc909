/*
 * Handles two steps of a Docker-mode patch upgrade: looking up an uploaded patch package and
 * preparing a task to apply one package; every other upgrade step override here returns null.
 * uploadPackage finds the newest package record for a file name and returns its code and file
 * name. weaverPackageUpNext takes a task id and package code from request attributes and checks
 * both. It resets the task's upgrade list to hold only that package, settles whether its check
 * code still needs verifying, and returns the package details. It relies on the inherited
 * taskManager and packageUtil to look up tasks and local history packages.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

public class DockerUploadPackageState extends DockerState {
    private static Logger logger = LogManager.getLogger(DockerUploadPackageState.class);

    @Override
    public com.alibaba.fastjson.JSONObject createTask(HttpServletRequest request){
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject uploadPackage(HttpServletRequest request) {
        String taskId = (String)request.getAttribute("taskId");
        String fileName = (String)request.getAttribute("fileName");
        JSONObject obj = null;
        UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
        try {
            // Looks up the most recent package record matching the given file name; a null result
            // becomes a failure response rather than an exception.
            UpPackageFile upPackage = upPackageRepository.getLatestPackageInEm(fileName);
            if(upPackage==null){
                return failed("获取补丁包信息失败!");
            }
            String pgCode = upPackage.getPgCode();
            String pgFileName = upPackage.getPgFileName();
            // The success payload carries pgCode, the same key that weaverPackageUpNext reads as a
            // request attribute, plus the stored package file name.
            obj = successed("文件上传成功!");
            obj.put("pgCode",pgCode);
            obj.put("pgFileName",pgFileName);
        } catch (Exception e) {
            e.printStackTrace();
            return failed("文件上传异常!"+e.getMessage());
        }
        return obj;
    }

    @Override
    public com.alibaba.fastjson.JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String packageFrom = (String) request.getAttribute("packageFrom");// 补丁来源
        String waitUpgradePgCode = Util.null2String(request.getAttribute("pgCode"));// 补丁包编码
        // A missing task is reported as cancelled, so no package state changes for an unknown task
        // id.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("当前任务已经被取消！请重新升级");
        }
        // The task's package list is emptied before the code is validated, so a rejected code
        // leaves the task with no packages queued.
        upTask.getUpgradePackages().clear();
        // 标识要打的补丁是否是系统里已经发行的
        Map<String, UpPackageFile> localPackages = packageUtil.getAllRefreshedNormalHistoryPackage();
        Set<String> localPgCodeSet = localPackages.keySet();
        // The map is keyed by package code, so only a code found among the refreshed local history
        // packages can proceed; otherwise the user is told to upload it manually.
        if (!localPgCodeSet.contains(waitUpgradePgCode)) {
            return failed("服务器上补丁包码为:" + waitUpgradePgCode + "的对应补丁包不存在,请手动上传");
        }
        CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
        upgradePackages.clear();

        JSONObject upgJson = null;

        UpPackageFile upg = localPackages.get(waitUpgradePgCode);
        // When the package has no decrypted path, or is an SDK_UP package, its zip copy in the
        // history master directory is removed; for a package named a.wes, the file removed is
        // historyPackage_master + "a.zip".
        if (Util.isBlank(upg.getDecryptPgFullPath()) || upg.getPgType() == PackageTypeEnum.SDK_UP) {
            File historyUpg_zip = new File(GCONSTUClient.historyPackage_master + upg.getPgFileName().replace(".wes", ".zip"));
            if (historyUpg_zip.exists()) {
                historyUpg_zip.delete();
            }
        }

        try {
            // The package gets root dir "ecology" and becomes the single entry in the task's
            // upgrade list.
            upg.setRootDir("ecology");
            upgradePackages.add(upg);
        } catch (Exception e) {
            logger.error("", e);
            return failed("解析补丁包：" + upg.getPgFileName() + "出现异常！");
        }
        JSONObject resJson = successed("进入下一步成功!");
        // The JSON view is built after setRootDir, so the root dir appears in the returned package
        // info.
        upgJson = (JSONObject) JSON.toJSON(upg);

        String checkCode = upg.getCheckCode();
        // A blank check code with the CLOSE_VERIFY_CHECKCODE setting not equal to "1" skips
        // auto-verification and returns "0". Otherwise packageUtil verifies it: status 1 gives "1"
        // and marks the task as not needing verification; any other status gives "0" and attaches
        // the returned message, or a default prompt if it is blank.
        if (Util.isBlank(checkCode) && !UpSettingEnum.CLOSE_VERIFY_CHECKCODE.encryptEquals("1")) {
            resJson.put("notNeedVerifyCheck", "0");
        } else {
            JSONObject res = packageUtil.verifyCheckCode(upg);
            if (res.getIntValue("status") == 1) {
                resJson.put("notNeedVerifyCheck", "1");
                upTask.setNotNeedVerifyCheck(true);
            } else {
                resJson.put("notNeedVerifyCheck", "0");
                upgJson.put("verifyCheckErrorMsg", Util.isBlank(res.getString("message")) ? "自动校验失败，请手动填写校验码校验。" : res.getString("message"));
            }
        }

        // packageinfo is always a one-element list holding this package's JSON.
        List<JSONObject> hisPackageList = Arrays.asList(upgJson);
        resJson.put("packageinfo", hisPackageList);

        // A failure while refreshing the package's update time is only logged, and the success
        // response is still returned.
        try {
            new UpPackageFileRepositoryImpl().refreshUpdateTime(upg.getPgCode());// 更新补丁包时间
        } catch (Exception e) {
            logger.info("更新补丁包信息出现异常：" + e);
            e.printStackTrace();
        }
        return resJson;
    }

    @Override
    public com.alibaba.fastjson.JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
