/*
 * Provides two hook endpoints, each guarded by a fixed code value. A GET returns the custom/reload
 * view, and a JSON POST forces a reload of all rules through the BaseLoaderHelper singleton.
 */
package weaver.monitor.controller;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import weaver.monitor.core.BaseLoaderHelper;
import weaver.monitor.exception.HttpUnauthorizedException;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;

@Controller
public class ExtController extends BaseController {
    private static final Logger log = Logger.getLogger(ExtController.class);

    @RequestMapping(value = "/cg/hook/reload", method = RequestMethod.GET)
    public String toIsland(Map<String, Object> model, @RequestParam Map<String, Object> params) {
        // A missing or different code throws HttpUnauthorizedException before any view name is
        // returned.
        if (!"YJSH".equals(params.get("code"))) {
            throw new HttpUnauthorizedException();
        }
        return "custom/reload";
    }

    @RequestMapping(value = "/cp/hook/reloadInfo", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public HttpResponse toIsland(@RequestBody Map<String, Object> requestMap) {
        // Here the code is read from the JSON body, not from the query parameters.
        if (!"YJSH".equals(requestMap.get("code"))) {
            throw new HttpUnauthorizedException();
        }
        boolean success = false;
        try {
            // An exception from the reload is logged and leaves success false, so the caller gets
            // the failure message instead of an error response.
            success = BaseLoaderHelper.getInstance().reloadAllForce();
        }catch (Exception e){
            log.error("reload error", e);
        }
        return success ? successed("重新加载规则成功！") : failed("重新加载规则失败！");
    }
}
