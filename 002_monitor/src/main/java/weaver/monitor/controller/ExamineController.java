/*
 * Exposes HTTP endpoints that run examine, repair and rollback for a list of rule ids through the
 * shared RuleRecorder singleton. It also returns a version string and a page listing the examine
 * rules. Each POST handler reads an ids list from the JSON body, calls the recorder once per id in
 * list order, and wraps all results with successed. Any exception is logged and answered with
 * failed and a fixed message.
 */
package weaver.monitor.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.util.JsonUtil;

@Controller
public class ExamineController extends BaseController {

    public static final String VERSION = "0.0.1";

    private static final RuleRecorder ruleRecorder = RuleRecorder.getInstance();

    private static final Logger log = Logger.getLogger(ExamineController.class);

    // 获取版本信息
    @RequestMapping(value = "/version", method = RequestMethod.GET)
    @ResponseBody
    public String getVersion() {
        return VERSION;
    }

    // 执行规则体检
    @RequestMapping(value = "/examine", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public HttpResponse examine(@RequestBody Map<String, Object> requestMap) {
        try {
            // The unchecked cast expects ids to be a JSON array of strings. If the key is absent,
            // ids is null and the loop throws NullPointerException, which the catch turns into a
            // failed response.
            List<String> ids = (List<String>) requestMap.get("ids");
            List<ExamineResult> examineResults = new ArrayList<ExamineResult>();
            for (String id : ids) {
                // Results are gathered before the response is built. An exception on any id
                // therefore returns only the failure message, even though the calls for earlier
                // ids have already run.
                examineResults.add(ruleRecorder.processExamine(id, null));
            }
            return successed(examineResults);
        } catch (Exception e) {
            log.error("体检规则检查出错", e);
            return failed("体检规则检查出错");
        }
    }

    // 执行规则修复
    @RequestMapping(value = "/repair", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public HttpResponse repair(@RequestBody Map<String, Object> requestMap) {
        try {
            List<String> ids = (List<String>) requestMap.get("ids");
            List<RepairResult> repairResults = new ArrayList<RepairResult>();
            for (String id : ids) {
                // Works like examine, but each call goes to processRepair.
                repairResults.add(ruleRecorder.processRepair(id, null));
            }
            return successed(repairResults);
        } catch (Exception e) {
            log.error("体检规则修复出错", e);
            return failed("体检规则修复出错");
        }
    }

    // 执行规则回滚
    @RequestMapping(value = "/rollback", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public HttpResponse rollback(@RequestBody Map<String, Object> requestMap) {
        try {
            List<String> ids = (List<String>) requestMap.get("ids");
            List<RepairResult> repairResults = new ArrayList<RepairResult>();
            for (String id : ids) {
                // Rollback results share the RepairResult type with repair.
                repairResults.add(ruleRecorder.processRollback(id, null));
            }
            return successed(repairResults);
        } catch (Exception e) {
            log.error("体检规则回滚出错", e);
            return failed("体检规则回滚出错");
        }
    }

    // 返回体检页面
    @RequestMapping(value = "/main", method = RequestMethod.GET)
    public String main(Map<String, Object> model) {
        // The rules go into the model twice, once as objects and once as a JSON string. The
        // returned name examine selects the view.
        List<Map<String, String>> examineRules = ruleRecorder.getExamineRules();
        model.put("examineRules", examineRules);
        model.put("examineRulesJson", JsonUtil.toJson(examineRules));
        return "examine";
    }
}
