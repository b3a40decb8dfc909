/*
 * Upgrade-flow state in which only uploadPackage and weaverPackageUpNext do work, and every other
 * step override returns null. uploadPackage looks up the newest stored package record for a file
 * name and reports its code and file name. weaverPackageUpNext takes a package code and finds it
 * among the local history packages. It makes that package the only entry of the task's upgrade
 * list and decides whether the check code still needs manual verification. Both methods answer
 * with JSON from the inherited successed and failed helpers, and weaverPackageUpNext uses the
 * inherited taskManager and packageUtil.
 */
package weaver.monitor.upgrade.microup.impl;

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
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

public class UploadPackageState extends State {
    private static Logger logger = LogManager.getLogger(UploadPackageState.class);

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    /**
     * Nothing is stored here: the result reports the latest package record kept for the request's
     * fileName, and a missing record gives a failed response instead of an exception.
     */
    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String fileName = (String) request.getAttribute("fileName");
        UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
        try {
            UpPackageFile upPackage = upPackageRepository.getLatestPackageInEm(fileName);
            if (upPackage == null) return failed("获取补丁包信息失败!");
            String pgCode = upPackage.getPgCode();
            String pgFileName = upPackage.getPgFileName();
            JSONObject obj = successed("文件上传成功!");
            obj.put("pgCode", pgCode);
            obj.put("pgFileName", pgFileName);
            return obj;
        } catch (Exception e) {
            // Repository errors become a failed response carrying the exception message and do not
            // propagate.
            e.printStackTrace();
            return failed("文件上传异常!" + e.getMessage());
        }
    }



    /**
     * 从本地历史补丁包中取出指定补丁包码的补丁包，加入升级任务并校验校验码。
     */
    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        String packageFrom = (String) request.getAttribute("packageFrom");
        String waitUpgradePgCode = Util.null2String(request.getAttribute("pgCode"));
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // A task id with no registered task is treated as a cancelled task.
        if (upTask == null) return failed("当前任务已经被取消！请重新升级");
        upTask.getUpgradePackages().clear();
        //本地库中没有补丁包的话，就返回结果，提示手动上传
        Map<String, UpPackageFile> localPackages = packageUtil.getAllRefreshedNormalHistoryPackage();
        Set<String> localPgCodeSet = localPackages.keySet();
        if (!localPgCodeSet.contains(waitUpgradePgCode)) {
            return failed("服务器上补丁包码为:" + waitUpgradePgCode + "的对应补丁包不存在,请手动上传");
        }
        CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
        // Emptying the list discards any earlier selection, so the chosen package becomes its
        // single element.
        upgradePackages.clear();
        UpPackageFile upg = localPackages.get(waitUpgradePgCode);
        //判断已存在的解密zip源文件并删除
        if (Util.isBlank(upg.getDecryptPgFullPath()) || upg.getPgType() == PackageTypeEnum.SDK_UP) {
            File historyUpg_zip = new File(GCONSTUClient.historyPackage_master + upg.getPgFileName().replace(".wes", ".zip"));
            if (historyUpg_zip.exists()) {
                historyUpg_zip.delete();
            }
        }


        // The package is tagged with root dir ecology before it is queued; a failure here stops
        // the step with a message naming the file.
        try {
            upg.setRootDir("ecology");
            upgradePackages.add(upg);
        } catch (Exception e) {
            logger.error("", e);
            return failed("解析补丁包：" + upg.getPgFileName() + "出现异常！");
        }
        JSONObject resJson = successed("进入下一步成功!");
        JSONObject upgJson = (JSONObject) JSON.toJSON(upg);
        String checkCode = upg.getCheckCode();
        // A notNeedVerifyCheck of 0 means the user must verify by hand. With a blank check code
        // and the close-verify setting not 1, the value is 0 and no check runs. Otherwise
        // packageUtil.verifyCheckCode runs, even for a blank code when the setting is 1. Its
        // status 1 marks both the response and the task as not needing verification.
        if (Util.isBlank(checkCode) && !UpSettingEnum.CLOSE_VERIFY_CHECKCODE.encryptEquals("1")) {
            resJson.put("notNeedVerifyCheck", "0");
        } else {
            JSONObject res = packageUtil.verifyCheckCode(upg);
            if (res.getIntValue("status") == 1) {
                resJson.put("notNeedVerifyCheck", "1");
                upTask.setNotNeedVerifyCheck(true);
            } else {
                resJson.put("notNeedVerifyCheck", "0");
                // The verifier's message, or a default that asks for manual entry, goes on the
                // package JSON, not on the top-level response.
                upgJson.put("verifyCheckErrorMsg", Util.isBlank(res.getString("message")) ? "自动校验失败，请手动填写校验码校验。" : res.getString("message"));
            }
        }

        // packageinfo is sent as a one-element list holding the serialized package.
        List<JSONObject> hisPackageList = Arrays.asList(upgJson);
        resJson.put("packageinfo", hisPackageList);

        // Refreshing the update time is best effort: an error is only logged, and the success
        // response is still returned.
        try {// 变更补丁包更新时间
            new UpPackageFileRepositoryImpl().refreshUpdateTime(upg.getPgCode());
        } catch (Exception e) {
            logger.info("更新补丁包信息出现异常：" + e);
            e.printStackTrace();
        }
        return resJson;
    }

    /**
     * This state does not handle the steps from here on, and each returns null.
     */
    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
