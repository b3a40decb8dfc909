package weaver.monitor.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.ResponseModifyProperties;
import weaver.monitor.controller.DataManagerController;
import weaver.monitor.filter.GlobalCustomShowMappingFilter;
import weaver.monitor.rule.common.ui.UITestSupport;
import weaver.monitor.springSecrity.config.JwtAuthenticationTokenFilter;

/**
 * Pushes to the browser and the response rewriting, through the monitor's own classes.
 */
public class BrowserPushTest {

    /**
     * A websocket session whose sent texts are collected.
     */
    private static Session session(List<String> received) {
        RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(getClass0().getClassLoader(),
                new Class<?>[]{RemoteEndpoint.Basic.class}, (p, m, a) -> {
                    if (m.getName().equals("sendText")) {
                        received.add((String) a[0]);
                    }
                    return null;
                });
        return (Session) Proxy.newProxyInstance(getClass0().getClassLoader(), new Class<?>[]{Session.class},
                (p, m, a) -> m.getName().equals("getBasicRemote") ? remote : null);
    }

    private static Class<?> getClass0() {
        return BrowserPushTest.class;
    }

    @Test
    public void aPushReachesOnlyItsUser() throws Exception {
        List<String> u1 = Collections.synchronizedList(new ArrayList<>());
        List<String> u2 = Collections.synchronizedList(new ArrayList<>());
        WebSocketServer server1 = new WebSocketServer();
        WebSocketServer server2 = new WebSocketServer();
        server1.onOpen(session(u1), "push-u1");
        server2.onOpen(session(u2), "push-u2");
        try {
            new WebSocketSender().send(Collections.singletonMap("msg", "hello"), "push-u1");
            assertEquals("[连接成功, {\"msg\":\"hello\"}]", u1.toString());
            assertEquals("[连接成功]", u2.toString());
            // a message posted to /push/{toUserId} reaches that user as posted
            UITestSupport.start();
            assertEquals("MSG SEND SUCCESS", UITestSupport.mvc().perform(post("/push/push-u2").header("token", UITestSupport.token())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"msg\":\"hello u2\"}")).andReturn().getResponse().getContentAsString());
            assertEquals("[连接成功, {\"msg\":\"hello u2\"}]", u2.toString());
            assertEquals(2, u1.size());
            // the read-only user's pushes go only to its own log socket
            JwtAuthenticationTokenFilter.userNameCache.set("readonly");
            new WebSocketSender().send(Collections.singletonMap("msg", "again"), "push-u1");
            assertEquals(2, u1.size());
        } finally {
            JwtAuthenticationTokenFilter.userNameCache.remove();
            server1.onClose();
            server2.onClose();
        }
    }

    @Test
    public void aSecondTabKeepsItsPushesWhenTheFirstCloses() throws Exception {
        List<String> tab2 = Collections.synchronizedList(new ArrayList<>());
        WebSocketServer first = new WebSocketServer();
        WebSocketServer second = new WebSocketServer();
        first.onOpen(session(new ArrayList<>()), "push-u3");
        second.onOpen(session(tab2), "push-u3");
        first.onClose();
        try {
            new WebSocketSender().send(Collections.singletonMap("msg", "tab 2"), "push-u3");
            assertEquals("[连接成功, {\"msg\":\"tab 2\"}]", tab2.toString());
        } finally {
            second.onClose();
        }
    }

    @Test
    public void anEnabledRuleRewritesTheResponseAndItsLength() throws Exception {
        File conf = new File(RuntimeUtil.getMonitorAppConf(), "global-show-map.properties");
        String before = conf.exists() ? FileUtils.readFileToString(conf, StandardCharsets.UTF_8) : null;
        FileUtils.writeStringToFile(conf, "show.map.enabled=1\nrule.1.enabled=true\nrule.1.url.patterns=/version\n"
                + "rule.1.search.text=0.0.1\nrule.1.replace.text=release-one\n", StandardCharsets.UTF_8);
        try {
            ResponseModifyProperties.init();
            MockHttpServletResponse response = new MockHttpServletResponse();
            new GlobalCustomShowMappingFilter().doFilter(new MockHttpServletRequest("GET", "/version"), response,
                    new MockFilterChain(new javax.servlet.http.HttpServlet() {
                        @Override
                        protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {
                            resp.setContentLength(5);
                            resp.getOutputStream().write("0.0.1".getBytes(StandardCharsets.UTF_8));
                        }
                    }));
            assertEquals("release-one", response.getContentAsString());
            assertEquals(11, response.getContentLength());
        } finally {
            if (before == null) {
                FileUtils.deleteQuietly(conf);
            } else {
                FileUtils.writeStringToFile(conf, before, StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    public void aFileInTwoChunksIsMergedAfterTheLast() {
        DataManagerController controller = new DataManagerController();
        String[] parts = {"first half|", "second half"};
        Object last = null;
        for (int i = 1; i <= 2; i++) {
            DataManagerController.FileFragmentation chunk = new DataManagerController.FileFragmentation();
            chunk.setFileData(new MockMultipartFile("fileData", parts[i - 1].getBytes(StandardCharsets.UTF_8)));
            chunk.setFileName("a.txt");
            chunk.setFileMd5("md5-a");
            chunk.setFileTotal(2L);
            chunk.setFileIndex((long) i);
            DataManagerController.Result result = controller.uploadTask(chunk, new MockHttpServletRequest());
            assertEquals(Integer.valueOf(200), result.getCode());
            last = result.getData();
        }
        // 2: merged and handed on
        assertEquals(2, last);

        // the last chunk of a file whose first never came: the merge fails
        DataManagerController.FileFragmentation chunk = new DataManagerController.FileFragmentation();
        chunk.setFileData(new MockMultipartFile("fileData", parts[1].getBytes(StandardCharsets.UTF_8)));
        chunk.setFileName("b.txt");
        chunk.setFileMd5("md5-b");
        chunk.setFileTotal(2L);
        chunk.setFileIndex(2L);
        assertEquals(Integer.valueOf(400), controller.uploadTask(chunk, new MockHttpServletRequest()).getCode());
    }
}
