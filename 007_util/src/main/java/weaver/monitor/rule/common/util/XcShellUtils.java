/*
 * Builds an ad-hoc ansible call with its JSON stdout callback and runs it on this machine through
 * UtilShell. It then reduces ansible's JSON to an XcShellResult taken from the host's stats and
 * its first task result. doLinuxShellRemote and whoAmI keep only the text, and nothing runs while
 * PlatformConfigHelper.withAnsible is off.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.util.UtilShell;

/**
 * Runs a shell command line on a host of the ansible inventory (config/ansible/connection_hosts)
 * through ansible's shell module, with ansible's JSON output.
 */
public class XcShellUtils {

    private static final Logger logger = Logger.getLogger(XcShellUtils.class);

    private static final long TIMEOUT = 10 * 60 * 1000L;

    /**
     * @return the command's output; on failure its output and error output, or ansible's message
     */
    public static String doLinuxShellRemote(String ip, String command) {
        // The success flag is dropped, so failure text and ansible's message come back like
        // ordinary output.
        return doLinuxShellRemote2(ip, command).getResult();
    }

    public static String whoAmI(String ip) {
        return doLinuxShellRemote(ip, "whoami").trim();
    }

    /**
     * @return success when ansible reached the host and the command ended with 0
     */
    public static XcShellResult doLinuxShellRemote2(String ip, String command) {
        if (!PlatformConfigHelper.withAnsible) {
            return new XcShellResult(false, "ansible is off (withAnsible=0 in app.properties)");
        }
        String hosts = RuntimeUtil.getAnsibleConfPath() + File.separator + "connection_hosts";
        // env sets both variables for the ansible process alone. The command goes as one argument
        // of -a, so the shell module parses it, not this JVM.
        List<String> cmds = new ArrayList<>(Arrays.asList("env", "ANSIBLE_STDOUT_CALLBACK=json", "ANSIBLE_LOAD_CALLBACK_PLUGINS=1",
                "ansible", "-i", hosts, ip, "-m", "shell", "-a", command));
        // Error output is left out so that ansible's warnings do not mix into the JSON.
        String output = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", TIMEOUT, "ansible-xcshell", "utf-8", false);
        try {
            // Text before the first brace is skipped; with no brace, substring(-1) throws and the
            // catch answers the raw output.
            JSONObject json = JSON.parseObject(output.substring(output.indexOf('{')));
            // Both lookups use ip as the key, so a pattern that does not equal an inventory host
            // name yields null and lands in the catch.
            JSONObject stats = json.getJSONObject("stats").getJSONObject(ip);
            JSONArray plays = json.getJSONArray("plays");
            JSONObject host = plays.getJSONObject(0).getJSONArray("tasks").getJSONObject(0).getJSONObject("hosts").getJSONObject(ip);
            boolean success = stats.getIntValue("failures") == 0 && stats.getIntValue("unreachable") == 0;
            String stdout = host.getString("stdout");
            String stderr = host.getString("stderr");
            String result;
            if (stdout == null && stderr == null) {
                result = host.getString("msg");
            } else if (success || stderr == null || stderr.isEmpty()) {
                result = stdout;
            } else {
                result = stdout == null || stdout.isEmpty() ? stderr : stdout + "\n" + stderr;
            }
            return new XcShellResult(success, result);
        } catch (Exception e) {
            logger.error("ansible on {} gave no result for {}: {}", ip, command, output);
            return new XcShellResult(false, output);
        }
    }
}
