package weaver.monitor.controller;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.ui.UIExecutableProxy;

/**
 * Entry of the UI's requests: /cd/{operation} is handed to UIExecutableProxy (the loaded UI rule
 * of the highest priority), behind the UI rule's interceptor. The answer is the rule's.
 */
@Controller
public class UIController {

    /**
     * True while ScannerRule loads new rule packages.
     */
    public static volatile boolean isLoadingRules;

    private final UIExecutableProxy uiExecutableProxy = UIExecutableProxy.getInstance();

    @RequestMapping(value = "/cd/{operation}", method = RequestMethod.GET)
    @ResponseBody
    public Object customGet(@PathVariable("operation") String operation, @RequestParam Map<String, Object> requestParam,
                            HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpResponse<String> refused = refuse(request, response);
        if (refused != null || response.isCommitted()) {
            return refused;
        }
        return answer(uiExecutableProxy.customGet(operation, request, response, requestParam));
    }

    /**
     * The body of a JSON post, else the form's (or multipart's) parameters.
     */
    @RequestMapping(value = "/cd/{operation}", method = RequestMethod.POST)
    @ResponseBody
    public Object customPost(@PathVariable("operation") String operation, @RequestParam Map<String, Object> requestParam,
                             HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpResponse<String> refused = refuse(request, response);
        if (refused != null || response.isCommitted()) {
            return refused;
        }
        Map<String, Object> requestBody = requestParam;
        if (StringUtils.contains(request.getContentType(), "json")) {
            requestBody = JSON.parseObject(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
        }
        return answer(uiExecutableProxy.customPost(operation, request, response, requestBody == null ? new HashMap<>() : requestBody));
    }

    /**
     * The answer while rules are being loaded, or null when the request may go on; a false from
     * the UI rule's interceptor ends the request with what the interceptor wrote.
     */
    private HttpResponse<String> refuse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (isLoadingRules) {
            return failure("规则加载中，请稍后再试", "503");
        }
        HandlerInterceptorAdapter interceptor = uiExecutableProxy.interceptor();
        if (interceptor != null && !interceptor.preHandle(request, response, this)) {
            if (!response.isCommitted()) {
                return failure("请求被拒绝", "403");
            }
        }
        return null;
    }

    /**
     * A null from the proxy means no UI rule is in effect (or the operation wrote the response
     * itself, e.g. a download).
     */
    private Object answer(Object result) {
        if (result == null && uiExecutableProxy.getRuleRecorder().getHighPriorityUIRule() == null) {
            return failure("UI规则未加载", "503");
        }
        return result;
    }

    private static HttpResponse<String> failure(String message, String code) {
        HttpResponse<String> response = HttpResponse.createInstance(message, code);
        response.setSuccess(false);
        return response;
    }
}
