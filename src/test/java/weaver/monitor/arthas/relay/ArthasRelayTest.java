/*
 * Checks the relay end to end: a tunnel server is opened on port 7777 and the page's session is
 * faked with dynamic proxies that collect sent text in a queue. ArthasWebSocketServer is then
 * driven through onOpen, onMessage and onClose with the same id t1.
 */
package weaver.monitor.arthas.relay;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.Assume;
import org.junit.Test;

import weaver.stubs.tunnel.ArthasTunnelStandIn;

/**
 * The Arthas relay: text from the page's websocket /websocket/t1 goes to the tunnel
 * (ws://127.0.0.1:7777, the stand-in) and the tunnel's answer comes back to the page.
 */
public class ArthasRelayTest {

    @Test
    public void textReachesTheTunnelAndItsAnswerComesBack() throws Exception {
        ArthasTunnelStandIn tunnel;
        try {
            tunnel = new ArthasTunnelStandIn(7777);
        } catch (BindException e) {
            // A taken port skips the test instead of failing it. assumeNoException throws, and the
            // return only lets the compiler see tunnel as assigned after the try.
            Assume.assumeNoException("port 7777 is taken", e);
            return;
        }
        try {
            BlockingQueue<String> page = new LinkedBlockingQueue<>();
            Session session = pageSession(page);
            ArthasWebSocketServer server = new ArthasWebSocketServer();
            server.onOpen(session, "t1");
            server.onMessage(session, "sysprop java.version", "t1");
            String answer;
            // Lines not starting with java.version= are skipped; fifteen seconds with nothing ends
            // the loop with null, and the assertion then fails.
            do {
                answer = page.poll(15, TimeUnit.SECONDS);
            } while (answer != null && !answer.startsWith("java.version="));
            assertEquals("java.version=" + System.getProperty("java.version"), answer);
            server.onClose("t1");
        } finally {
            // Closing in finally frees port 7777 for later runs.
            tunnel.close();
        }
    }

    /** the page's websocket session (/websocket/t1): what is sent to it lands in page */
    private static Session pageSession(BlockingQueue<String> page) {
        RemoteEndpoint.Basic basic = (RemoteEndpoint.Basic) Proxy.newProxyInstance(ArthasRelayTest.class.getClassLoader(),
                new Class<?>[]{RemoteEndpoint.Basic.class}, (p, m, a) -> {
                    if (m.getName().equals("sendText")) {
                        page.add((String) a[0]);
                    }
                    return null;
                });
        return (Session) Proxy.newProxyInstance(ArthasRelayTest.class.getClassLoader(), new Class<?>[]{Session.class}, (p, m, a) -> {
            // isOpen must answer true explicitly, since null returned for a primitive boolean
            // would throw a NullPointerException. Every other method, including void ones, gets
            // null.
            switch (m.getName()) {
                case "getBasicRemote":
                    return basic;
                case "isOpen":
                    return true;
                default:
                    return null;
            }
        });
    }
}
