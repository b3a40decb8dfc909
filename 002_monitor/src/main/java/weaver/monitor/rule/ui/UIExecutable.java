package weaver.monitor.rule.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.Executable;

/**
 * The rule that serves the monitor's UI. The UI's requests reach the loaded UI rule of the
 * highest priority through UIExecutableProxy; operation names the action asked for.
 */
public interface UIExecutable extends Executable {

    Object customGet(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestParam) throws Exception;

    Object customPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception;

    /**
     * Of several loaded UI rules the one with the highest value serves.
     */
    int getPriority();

    /**
     * Interceptor the UI rule puts in front of its requests, or null.
     */
    HandlerInterceptorAdapter interceptor();

    RuleRecorder getRuleRecorder();
}
