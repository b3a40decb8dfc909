/*
 * Serves maintenance endpoints for the rule engine: an immediate update through UpdaterRule, pages
 * gated by fixed code values, a per-rule listing of all loaded clusters, and a list of scheduled
 * rules with their timing. Rule data comes from the RuleRecorder singleton, and the schedule list
 * also asks the RuleEngine bean whether each rule is blacklisted. The fixed fields of each
 * scheduled rule are cached in scheduleInfos across calls, while status and timing are read fresh
 * on every call.
 */
package weaver.monitor.controller;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import weaver.monitor.common.Const;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleEngine;
import weaver.monitor.core.RuleInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.exception.HttpUnauthorizedException;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.CronScheduledExecutable;
import weaver.monitor.rule.Executable;
import weaver.monitor.rule.ScheduleExecutable;
import weaver.monitor.rule.SimpleScheduleExecutable;
import weaver.monitor.rule.update.UpdaterRule;
import weaver.monitor.util.SpringContextUtil;

@Controller
public class UpdateController extends BaseController {

    private static final Logger log = Logger.getLogger(UpdateController.class);

    @Autowired
    private UpdaterRule updaterRule;

    private static final RuleRecorder ruleRecorder = RuleRecorder.getInstance();


    // 更新接口
    @RequestMapping(value = "/updateImmediately", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public HttpResponse updateImmediately(@RequestBody Map<String, Object> requestMap){
        try {
           File serverZipFile = updaterRule.update();
           // A file that exists and is not empty means a server file was fetched. null, a missing
           // file or zero length means no upgrade was needed. Both cases count as success, and an
           // exception returns its own message as the failure text.
           if (serverZipFile != null && serverZipFile.exists() && serverZipFile.length() > 0L) return successed("更新成功，已获取服务端文件");
           return successed("更新成功，无需升级");
        } catch (Exception e) {
            log.error("更新失败", e);
            return failed(e.getMessage());
        }
    }

    @RequestMapping(value = "/island", method = RequestMethod.GET)
    public Object toIsland(Map<String, Object> model, @RequestParam Map<String, Object> params){
        // A missing or different code throws HttpUnauthorizedException, so the view is never
        // returned.
        if (!"YJSH".equals(params.get("code"))) {
            throw new HttpUnauthorizedException();
        }
        return "island";
    }

    @RequestMapping(value = "/allRules", method = RequestMethod.GET)
    public String toAllRules(Map<String, Object> model, @RequestParam Map<String, Object> params){
        // Same code check as the island page.
        if (!"YJSH".equals(params.get("code"))) {
            throw new HttpUnauthorizedException();
        }
        return "allRules";
    }

    @RequestMapping(value = "/getAllRuleClusterInfo.json", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public HttpResponse getAllRuleClusterInfo(@RequestBody Map<String, Object> requestMap){
        try {
            List<Map<String, String>> respData = new ArrayList<>();
            List<RuleClusterInfo> infos = ruleRecorder.getAllRuleClusterInfo();
            // Newest clusters come first because the comparator negates the createTime order. A
            // pair where either createTime is null compares as equal.
            Collections.sort(infos, new Comparator<RuleClusterInfo>() {
                @Override
                public int compare(RuleClusterInfo o1, RuleClusterInfo o2) {
                    if (o1.getCreateTime() != null && o2.getCreateTime() != null)
                        return -o1.getCreateTime().compareTo(o2.getCreateTime());
                    return 0;
                }
            });
            if (infos != null) {
                for (RuleClusterInfo info : infos) {
                    String clusterId = info.getRuleCluster().getClusterId();
                    // A missing createTime becomes an empty string in each row, not null.
                    String createTime = info.getCreateTime() == null ? "" : Const.SIMPLE_DATE_FORMAT.format(info.getCreateTime());
                    // valid is sent as the string true or false.
                    String valid = info.isValid() + "";
                    for (RuleInfo rl : info.getRuleInfos()) {
                        // Only concrete rule classes are listed, and rules with no class or an
                        // abstract class are skipped. Each row repeats its cluster's fields, so a
                        // cluster with three concrete rules gives three rows.
                        if (rl.getRuleClass() != null && !Modifier.isAbstract(rl.getRuleClass().getModifiers())) {
                            Map<String, String> item = new HashMap<>();
                            item.put("clusterId", clusterId);
                            item.put("ruleId", rl.getRuleId());
                            item.put("version", rl.getVersion());
                            item.put("createTime", createTime);
                            item.put("name", rl.getName());
                            item.put("desc", rl.getDesc());
                            item.put("valid", valid);
                            respData.add(item);
                        }
                    }
                }
            }
            return successed(respData);
        } catch (Exception e) {
            log.error("获取规则列表失败", e);
            return failed(e.getMessage());
        }
    }


    @RequestMapping(value = "/pid", method = RequestMethod.GET)
    public String pid(Map<String, Object> model, @RequestParam Map<String, Object> params){
        // This page uses a different code value from the other pages.
        if (!"YJSHPI".equals(params.get("code"))) {
            throw new HttpUnauthorizedException();
        }
        // The runtime name usually has the form pid@host. For example, 12345@host gives 12345;
        // when no @ follows the first character, the whole name is shown.
        String pname = ManagementFactory.getRuntimeMXBean().getName();
        int pidIn = pname.indexOf("@");
        if (pidIn > 0) {
            pname = pname.substring(0, pidIn);
        }
        model.put("pid", pname);
        return "pid";
    }


    @RequestMapping(value = "/schedule.json", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public HttpResponse schedule(){
        return successed(getScheduleInfo());
    }

    /**
     * Caches the fixed fields of each scheduled rule, keyed by class name and filled the first
     * time the rule is seen. It is a plain HashMap, so getScheduleInfo is synchronized to keep
     * concurrent requests from changing it at once.
     */
    private Map<String, Map<String, Object>> scheduleInfos = new HashMap<>();
    private synchronized List<Map<String, Object>>  getScheduleInfo(){
        List<Map<String, Object>> res = new ArrayList<>();
        List<RuleClusterInfo> cInfos = ruleRecorder.getAllRuleClusterInfo();
        // The engine bean is looked up from the Spring context on every call and is used only for
        // the blacklist check.
        RuleEngine ruleEngine = SpringContextUtil.getBean(RuleEngine.class);
        for(RuleClusterInfo cinfo:cInfos){
            List<RuleInfo> rinfos = cinfo.getRuleInfos();
            if(rinfos != null) {
                for (RuleInfo rinfo : rinfos) {
                    Class<?> ruleClass = rinfo.getRuleClass();
                    Executable rule = rinfo.getInstance();
                    if (rule instanceof ScheduleExecutable) {
                        Map<String, Object> re = null;
                        // The class name is the cache key, so rule infos sharing a class share one
                        // cache entry.
                        String ruleId = ruleClass.getName();
                        if (scheduleInfos.containsKey(ruleId)) {
                            // A copy is taken so that the status and timing added below are never
                            // written into the cache. The else branch also stores a copy for the
                            // same reason.
                            re = new HashMap<>(scheduleInfos.get(ruleId));
                        } else {
                            re = new HashMap<>();
                            re.put("ruleId", ruleClass.getName());
                            re.put("ruleName", rinfo.getName());
                            re.put("ruleType", rinfo.getRuleType());
                            re.put("desc", rinfo.getDesc());
                            scheduleInfos.put(ruleId, new HashMap<>(re));
                        }
                        // -1 when the engine blacklists the rule, 1 otherwise.
                        re.put("status", ruleEngine.isInBlackList(ruleId) ? -1 : 1);
                        // Simple rules report an interval, and cron rules report their expression
                        // as a string, empty when none is set. Other ScheduleExecutable types get
                        // neither key.
                        if (rule instanceof SimpleScheduleExecutable) {
                            SimpleScheduleExecutable srule = (SimpleScheduleExecutable) rule;
                            re.put("interval", srule.getInterval());
                        } else if (rule instanceof CronScheduledExecutable) {
                            CronScheduledExecutable crule = (CronScheduledExecutable) rule;
                            re.put("cron", crule.getCronExpression() == null ? "" : crule.getCronExpression().toString());
                        }
                        res.add(re);
                    }
                }
            }
        }
        return res;
    }
}
