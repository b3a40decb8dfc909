/*
 * Holds one response-body method that prints a fixed line and returns a fixed string.
 */
package weaver.monitor.websocket;

import org.springframework.web.bind.annotation.ResponseBody;

public class ApiTest {

    @ResponseBody
    public String chenjin() {
        System.out.println("demo!!");
        return "haha";
    }
}
