/*
 * Handles the upgrade-flow steps between choosing packages and running the upgrade: checking the
 * check code, listing servers, and fixing the chosen servers and their batches. Each handler finds
 * the UpTask by the request attribute taskId and answers failed when there is none.
 * verifyCheckCode must pass before selectServers is accepted, because it sets the task's
 * notNeedVerifyCheck flag. selectServers then fills the task's selectedServers, upProcessMap,
 * policy and batches, which getAllServers reads back and the upgrade steps use afterwards; every
 * other State operation returns null here.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpStatusEnum;
import weaver.monitor.upgrade.microup.policy.Half;
import weaver.monitor.util.Util;

/**
 * Upgrade-flow state after the package is chosen: the check code is verified, the servers are
 * listed and chosen, and the chosen servers are split into batches by the upgrade policy.
 */
public class SelectServerState extends State {

    private final UpServerInfoManager upServerInfoManager = new UpServerInfoManager();

    /**
     * Checks the check code the user entered (attribute checkCode) against every package of the task.
     */
    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        if (upTask == null) return failed("当前任务已经被取消！请重新升级");
        if (upTask.getUpgradePackages().isEmpty()) return failed("请先选择升级包");
        String checkCode = Util.null2String(request.getAttribute("checkCode"));
        // Every package must pass with the same code; the first answer whose status is not 1 is
        // returned unchanged, and then neither the flag nor the task status below is set.
        for (UpPackageFile upg : upTask.getUpgradePackages()) {
            JSONObject res = packageUtil.verifyCheckCode(upg, checkCode);
            if (res.getIntValue("status") != 1) {
                return res;
            }
        }
        // selectServers refuses to run until this flag is true.
        upTask.setNotNeedVerifyCheck(true);
        upTask.setStatus(UpStatusEnum.CHECK_CODE_VERIFIED);
        return successed("校验码校验通过");
    }

    /**
     * The application's servers and the upgrade policies to choose from.
     */
    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        if (upTask == null) return failed("当前任务已经被取消！请重新升级");
        JSONArray servers = new JSONArray();
        for (UpServerInfo usi : upServerInfoManager.getAllServerInfos()) {
            JSONObject s = new JSONObject();
            s.put("serverId", usi.getServerId());
            s.put("serverName", usi.getServerName());
            s.put("ip", usi.getMachineInfo().getIp());
            s.put("installPath", usi.getInstallPath());
            // Marks servers chosen by an earlier selectServers call, so the page can show the
            // previous choice.
            s.put("selected", upTask.getSelectedServers().containsKey(usi.getServerId()));
            servers.add(s);
        }
        JSONObject batchBtn = new JSONObject();
        batchBtn.put("title", UpPolicyEnum.BATCH.getName());
        batchBtn.put("upPolicyType", UpPolicyEnum.BATCH.getKey());
        // The batch button is always offered as enabled, while the half policy's button is taken
        // from Half as it builds it.
        batchBtn.put("disabled", "0");
        JSONObject res = successed("获取服务器信息成功");
        res.put("servers", servers);
        res.put("upPolicyButtons", Arrays.asList(batchBtn, Half.getButton()));
        return res;
    }

    /**
     * Takes the chosen servers (attribute serverIds: a list or comma-separated ids) and splits them
     * into batches by the policy (attribute upPolicyType: batch or half).
     */
    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        if (upTask == null) return failed("当前任务已经被取消！请重新升级");
        if (upTask.getUpgradePackages().isEmpty()) return failed("请先选择升级包");
        if (!upTask.isNotNeedVerifyCheck()) return failed("请先校验升级包的校验码");
        // The running check matters because the clears below would wipe the per-server progress
        // records that the running upgrade steps update.
        if (upTask.isRunning()) return failed("升级正在执行中，不能重新选择服务器");
        List<String> ids = idList(request.getAttribute("serverIds"));
        if (ids.isEmpty()) return failed("请选择要升级的服务器");
        List<SelectServerVO> vos = new ArrayList<>();
        Map<String, UpServerInfo> infos = new LinkedHashMap<>();
        // Ids are resolved one by one, and an unknown id fails the call before anything on the
        // task changes; when several infos share an id, only the first is used. A repeated id adds
        // a second VO, but the task's maps below keep one entry per server id.
        for (String id : ids) {
            List<UpServerInfo> list = upServerInfoManager.getServerInfosByID(id);
            if (list.isEmpty()) return failed("服务器不存在：" + id);
            UpServerInfo usi = list.get(0);
            infos.put(id, usi);
            vos.add(new SelectServerVO(id, usi.getServerName(), usi.getMachineInfo().getIp(), usi.getInstallPath()));
        }
        UpPolicyEnum policy = UpPolicyEnum.fromKey(Util.null2String(request.getAttribute("upPolicyType")));
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> batches;
        // Only HALF hands the split to Half; any other policy yields a single batch named 升级批次1
        // that holds every chosen server in the order given.
        if (policy == UpPolicyEnum.HALF) {
            try {
                batches = new Half().getResult(vos);
            } catch (Exception e) {
                // A failure from Half becomes the answer's message, and the task keeps its earlier
                // selection.
                return failed(e.getMessage());
            }
        } else {
            batches = new LinkedHashMap<>();
            batches.put("升级批次1", new LinkedHashSet<>(vos));
        }
        // The old selection and progress are cleared only after the new batches are built, so
        // every failed call above leaves them intact.
        upTask.getSelectedServers().clear();
        upTask.getUpProcessMap().clear();
        for (Map.Entry<String, LinkedHashSet<SelectServerVO>> batch : batches.entrySet()) {
            for (SelectServerVO vo : batch.getValue()) {
                upTask.getSelectedServers().put(vo.getServerId(), vo);
                // Each server gets a progress record with its batch name and step
                // SERVERS_SELECTED, keyed by server id; UpgradeStepState's done and fail update
                // these same records.
                UpProcess p = new UpProcess();
                p.setUpServerInfo(infos.get(vo.getServerId()));
                p.setBatch(batch.getKey());
                p.setStep(UpStatusEnum.SERVERS_SELECTED.getKey());
                p.setUpdateTime(Util.getCurrentTimeString());
                upTask.getUpProcessMap().put(vo.getServerId(), p);
            }
        }
        upTask.setUpPolicy(policy);
        // The batch map keeps the policy's batch order; UpgradeStepState.lastWork compares the
        // current batch number with its size to tell whether more batches follow.
        upTask.setBatches(batches);
        upTask.setStatus(UpStatusEnum.SERVERS_SELECTED);
        JSONObject res = successed("选择服务器成功");
        res.put("upPolicyType", policy.getKey());
        res.put("batches", batches);
        return res;
    }

    /**
     * Turns the serverIds attribute into ids. A Collection gives each element as a string, text
     * starting with [ is parsed as a JSON array, and other text is split on commas with each part
     * trimmed and blank parts dropped; null gives an empty list, which selectServers rejects. For
     * example " a, ,b " gives [a, b] and "[1,2]" gives ["1", "2"], while elements of a Collection
     * or JSON array are neither trimmed nor filtered.
     */
    static List<String> idList(Object value) {
        List<String> ids = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) ids.add(String.valueOf(o));
        } else if (value != null) {
            String s = String.valueOf(value).trim();
            if (s.startsWith("[")) {
                for (Object o : JSONArray.parseArray(s)) ids.add(String.valueOf(o));
            } else {
                for (String id : s.split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
            }
        }
        return ids;
    }

    /**
     * This state answers only the check-code and server-selection operations; this and each
     * override below return null.
     */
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

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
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
