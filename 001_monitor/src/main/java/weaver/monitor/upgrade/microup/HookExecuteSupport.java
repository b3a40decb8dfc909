/*
 * Turns the failure of an upgrade hook into a failure context kept on the task, and decides which
 * hook classes a resumed run leaves out. A HookExecutionException becomes a context with hookClass
 * and message, and a failure result with canSkipHook "1". On a retry with operationType
 * "skipHook", resolveRuntimeSkipHookClasses joins the context's earlier skipHookClasses with the
 * failed hookClass and writes the joined list back into the context. Any other non-blank operation
 * reuses the earlier list without adding to it, so hooks skipped once stay skipped.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import hotswap.HookExecutionException;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.util.Util;

/**
 * The upgrade hooks' failures and their retry: a failed hook leaves its context on the task
 * (hookClass, message, skipHookClasses); the retry (operationType "skipHook") leaves the failed
 * hook out, a plain retry runs it again.
 */
public class HookExecuteSupport {

    public static final String SKIP_HOOK = "skipHook";

    /**
     * A blank operationType means a fresh run even when a failure context exists.
     */
    public static boolean isResumingFailedHook(UpTask upTask, String operationType) {
        return !Util.isBlank(operationType) && upTask.getHookFailureContext() != null;
    }

    /**
     * The hooks to leave out; null when a skip is asked without a failed hook to skip.
     */
    public static Set<String> resolveRuntimeSkipHookClasses(UpTask upTask, String operationType) {
        // LinkedHashSet keeps the skip order and drops repeats: an earlier list [A, B] plus failed
        // hook A gives [A, B].
        Set<String> skip = new LinkedHashSet<>();
        JSONObject ctx = upTask.getHookFailureContext();
        if (SKIP_HOOK.equals(operationType)) {
            // Null, as opposed to an empty set, means a skip was asked for but there is no failed
            // hook to name.
            if (ctx == null || Util.isBlank(ctx.getString("hookClass"))) {
                return null;
            }
            JSONArray before = ctx.getJSONArray("skipHookClasses");
            if (before != null) {
                before.forEach(c -> skip.add(String.valueOf(c)));
            }
            skip.add(ctx.getString("hookClass"));
            // Writes the joined list into the task's own context object, so later plain retries
            // and the manual-skip log message see it.
            ctx.put("skipHookClasses", new JSONArray(new java.util.ArrayList<>(skip)));
        } else if (ctx != null && ctx.getJSONArray("skipHookClasses") != null && !Util.isBlank(operationType)) {
            // Only a non-blank operation reuses the stored list. A blank one returns the empty
            // set.
            ctx.getJSONArray("skipHookClasses").forEach(c -> skip.add(String.valueOf(c)));
        }
        return skip;
    }

    public static JSONObject buildHookContextMissingResult() {
        // A failure that offers only a retry (canSkipHook "0").
        return buildRetryOnlyResult("没有找到失败的升级钩子，无法跳过，请重试");
    }

    public static String buildManualSkipLogMessage(UpTask upTask) {
        JSONObject ctx = upTask.getHookFailureContext();
        // Lists the skipHookClasses stored by the last skip resolution. With no context, nothing
        // follows the prefix.
        return "手动跳过升级钩子：" + (ctx == null ? "" : ctx.getJSONArray("skipHookClasses"));
    }

    public static JSONObject buildHookFailureContext(HookExecutionException e) {
        JSONObject ctx = new JSONObject();
        ctx.put("hookClass", e.getHookClass());
        ctx.put("message", e.getMessage());
        return ctx;
    }

    public static JSONObject buildHookFailureResult(HookExecutionException e) {
        // The failure text joins the hook class with the formatted exception message. canSkipHook
        // "1" lets the page offer the skip.
        JSONObject res = UpHelper.failed("升级钩子" + e.getHookClass() + "执行失败" + formatHookErrorMessage(e.getMessage()));
        res.put("hookClass", e.getHookClass());
        res.put("canSkipHook", "1");
        return res;
    }

    public static JSONObject buildRetryOnlyResult(String message) {
        JSONObject res = UpHelper.failed(message);
        res.put("canSkipHook", "0");
        return res;
    }

    public static String formatHookErrorMessage(String message) {
        // A blank message gives an empty string, so no separator is left dangling at the end of
        // the text.
        return Util.isBlank(message) ? "" : "：" + message;
    }
}
