/*
 * Drives the monitor's login, token checks and UI operation routing through MockMvc, backed by the
 * shared UI test setup. Each test builds requests, parses the JSON answer with fastjson, and
 * checks success flags, codes and data. The login helper posts the admin credentials and pulls the
 * token out of the answer, and later requests send that token as a header or a parameter. The
 * class setup loads the UI rule once before any test. One test flips the static
 * UIController.isLoadingRules flag and restores it in finally, so other tests see the normal
 * state.
 */
package weaver.monitor.springSecrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import weaver.monitor.controller.UIController;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.ui.UITestSupport;
import weaver.monitor.util.JwtUtil;

/**
 * The login and the UI entry through the monitor's own security chain and MVC: the refusals of the
 * entry point, the login of the seeded admin, and UI operations reaching the loaded UI rule (rule-ui).
 */
public class LoginAndUITest {

    /**
     * Shared by all tests and set once in start.
     */
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        // the UI rule as the scanner and the loader bring it in (the scanner may have been first)
        UITestSupport.start();
        mvc = UITestSupport.mvc();
        // Fails the whole class early if the UI rule did not load, since every UI operation below
        // needs it.
        assertNotNull(RuleRecorder.getInstance().getHighPriorityUIRule());
    }

    /**
     * Performs the request and parses the body as JSON, read as UTF-8 so the Chinese messages
     * survive.
     */
    private static JSONObject call(RequestBuilder request) throws Exception {
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private static String login(String password) throws Exception {
        JSONObject answer = call(post("/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"userName\":\"admin\",\"password\":\"" + password + "\"}"));
        // Returns null on a failed login so a caller can assert both outcomes; on success the
        // token sits at data.token.
        return answer.getBoolean("success") ? answer.getJSONObject("data").getString("token") : null;
    }

    /**
     * This is the shape the entry point answers with when a request has no valid login: code 403
     * and its fixed message.
     */
    private static void assertRefused(JSONObject answer) {
        assertEquals("403", answer.getString("code"));
        assertEquals("认证失败请重新登录", answer.getString("data"));
    }

    @Test
    public void withoutATokenOnlyTheOpenPathsAnswer() throws Exception {
        // /version answers with plain text, not JSON, and needs no token.
        assertEquals("0.0.1", mvc.perform(get("/version")).andReturn().getResponse().getContentAsString());
        assertRefused(call(get("/cd/detectFileType").param("fileName", "jdk-8.tar.gz")));
        // the rule reload hook wants a login beside its access code
        assertRefused(call(post("/cp/hook/reloadInfo").contentType(MediaType.APPLICATION_JSON).content("{\"code\":\"YJSH\"}")));
    }

    @Test
    public void adminLogsInAndTheTokenOpensUIOperations() throws Exception {
        // A wrong password yields success false, so login returns null.
        assertEquals(null, login("wrong"));
        String token = login("admin");
        assertNotNull(token);

        // The token goes in a header here, and the middleware type is derived from the file name,
        // in this case a tomcat archive.
        JSONObject answer = call(get("/cd/detectFileType").header("token", token).param("fileName", "apache-tomcat-9.tar.gz"));
        assertTrue(answer.getBoolean("success"));
        assertEquals("tomcat", answer.getJSONObject("data").getString("middlewareType"));
        // the parameter form of the token (links, websockets) and a JSON post
        answer = call(post("/cd/detectFileType").param("token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"fileName\":\"jdk-8u202.zip\"}"));
        assertEquals("jdk", answer.getJSONObject("data").getString("middlewareType"));
    }

    @Test
    public void invalidAndExpiredTokensAreRefused() throws Exception {
        assertRefused(call(get("/cd/detectFileType").header("token", "not.a.token")));
        // A negative validity makes the token already expired at the moment it is created.
        String expired = JwtUtil.createJWT("admin", -1000);
        assertRefused(call(get("/cd/detectFileType").header("token", expired)));
        // A well-formed, signed token for a user the monitor does not know is still refused.
        String unknownUser = JwtUtil.createJWT("nobody");
        assertRefused(call(get("/cd/detectFileType").header("token", unknownUser)));
    }

    @Test
    public void operationsWithoutARouteAndUpgradeMarkers() throws Exception {
        String token = login("admin");
        // An operation name with no matching route gets a JSON answer with code 404 rather than an
        // error page.
        JSONObject answer = call(get("/cd/noSuchOperation").header("token", token));
        assertEquals(false, answer.getBoolean("success"));
        assertEquals("404", answer.getString("code"));

        // the upgrade controllers by type marker: "_uptools_" goes to UpToolsController
        answer = call(post("/cd/upgrade").header("token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"type\":\"up_uptools_getShardingManagerAvailable\"}"));
        // The first argument is the failure message, so the whole answer is shown if the check
        // fails.
        assertEquals(answer.toJSONString(), "分片管理工具可用", answer.getString("message"));
        // Without a type there is no marker to pick an upgrade controller, and the answer has code
        // 400.
        answer = call(post("/cd/upgrade").header("token", token));
        assertEquals("400", answer.getString("code"));
    }

    @Test
    public void sseStreamsItsEvents() throws Exception {
        // The events arrive asynchronously, so the response object is kept and polled rather than
        // read at once.
        MockHttpServletResponse response = mvc.perform(post("/sse").header("token", login("admin")).contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andReturn().getResponse();
        // the events are streamed after the request has returned
        for (int i = 0; i < 300 && !response.getContentAsString().endsWith("data:99\n\n"); i++) {
            Thread.sleep(100);
        }
        String body = response.getContentAsString();
        assertTrue(body, body.startsWith("data:Connected!\n\n") && body.endsWith("data:99\n\n"));
    }

    @Test
    public void whileRulesLoadTheUIAnswersSo() throws Exception {
        String token = login("admin");
        // A static flag shared with the controller; while it is set, the UI answers 503 to any
        // operation.
        UIController.isLoadingRules = true;
        try {
            JSONObject answer = call(get("/cd/detectFileType").header("token", token));
            assertEquals("503", answer.getString("code"));
        } finally {
            // Reset even on failure, otherwise later UI tests in the same JVM would all get 503.
            UIController.isLoadingRules = false;
        }
    }
}
