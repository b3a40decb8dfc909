package weaver.monitor.rule.common.ui;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Assert;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.scan.LoaderRule;

/**
 * The UI entry as the browser uses it: login, then POST /cd/{operation} with a JSON body, answered by
 * the UI rule loaded from its rule directory (rule-ui) and scheduled by the loader.
 */
public class UITestSupport {

    private static MockMvc mvc;
    private static String token;

    public static synchronized void start() throws Exception {
        if (mvc != null) {
            return;
        }
        XmlWebApplicationContext context = MonitorTestContext.get();
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
        RuleRecorder ruleRecorder = RuleRecorder.getInstance();
        File ruleDir = new File(System.getProperty("webapp.root"), "scanRule/rule-ui");
        if (ruleRecorder.getLatestRule("rule-ui") == null && ruleDir.isDirectory()) {
            ruleRecorder.load(ruleDir.getPath(), null);
        }
        context.getBean(LoaderRule.class).process();
        JSONObject login = JSON.parseObject(mvc.perform(post("/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"userName\":\"admin\",\"password\":\"admin\"}")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        token = login.getJSONObject("data").getString("token");
    }

    /** Adds the machine row of this ip unless there is one. */
    public static void addMachine(String ip) {
        if (MachineInfoManager.getInstance().getMachineIdByIp(ip).isEmpty()) {
            MachineInfoManager.getInstance().addMachineInfo("linux", ip, "/tmp");
        }
    }

    /** The MockMvc with the security chain; after start(). */
    public static MockMvc mvc() {
        return mvc;
    }

    /** The admin's token; after start(). */
    public static String token() {
        return token;
    }

    public static JdbcTemplate jdbc() throws Exception {
        return MonitorTestContext.get().getBean(JdbcTemplate.class);
    }

    /**
     * The operation's answer; asserts it succeeded.
     */
    public static JSONObject call(String operation, Object body) throws Exception {
        String text = mvc.perform(post("/cd/" + operation).header("token", token).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(body))).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        JSONObject answer = JSON.parseObject(text);
        Assert.assertTrue(text, answer.getBooleanValue("success"));
        return answer;
    }
}
