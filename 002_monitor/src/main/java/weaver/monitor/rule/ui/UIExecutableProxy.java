/*
 * A lazily created singleton that forwards every UIExecutable call to whichever UI rule the shared
 * RuleRecorder reports as highest priority at the moment of the call, so the target can change
 * from one call to the next. When no rule is registered, each delegating method returns a neutral
 * value instead of failing: null for the get, post and interceptor calls, and Integer.MIN_VALUE
 * for the priority.
 */
package weaver.monitor.rule.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import weaver.monitor.core.RuleRecorder;

public class UIExecutableProxy implements UIExecutable {

    private final RuleRecorder ruleRecorder = RuleRecorder.getInstance();

    /**
     * The holder class is loaded only on the first getInstance call, so JVM class initialization
     * creates the single instance lazily and thread-safely without explicit locking.
     */
    private static class UIExecutableProxyHolder {
        private static final UIExecutableProxy proxy=new UIExecutableProxy();
    }

    private UIExecutableProxy(){}

    public static UIExecutableProxy getInstance(){
        return UIExecutableProxyHolder.proxy;
    }


    @Override
    public Object customGet(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestParam) throws Exception {
        UIExecutable uiRule = this.ruleRecorder.getHighPriorityUIRule();
        if (uiRule == null) {
            return null;
        }
        return uiRule.customGet(operation, request, response, requestParam);
    }

    @Override
    public Object customPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
        UIExecutable uiRule = this.ruleRecorder.getHighPriorityUIRule();
        if (uiRule == null) {
            return null;
        }
        return uiRule.customPost(operation, request, response, requestBody);
    }

    @Override
    public int getPriority() {
        UIExecutable uiRule = this.ruleRecorder.getHighPriorityUIRule();
        if (uiRule == null) {
            // With no rule present, the smallest possible int means no real rule's priority can
            // rank below this proxy.
            return Integer.MIN_VALUE;
        }
        return uiRule.getPriority();
    }

    @Override
    public HandlerInterceptorAdapter interceptor() {
        UIExecutable uiRule = this.ruleRecorder.getHighPriorityUIRule();
        if (uiRule == null) {
            return null;
        }
        return uiRule.interceptor();
    }

    @Override
    public RuleRecorder getRuleRecorder() {
        return ruleRecorder;
    }
}
