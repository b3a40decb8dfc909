package weaver.monitor.controller;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.util.JwtUtil;

/**
 * 登录：校验用户名密码，返回登录token（请求头或参数 token 携带）
 */
@Controller
public class LoginController {
    private static final Logger log = Logger.getLogger(LoginController.class);

    @Autowired
    private AuthenticationManager authenticationManager;

    /**
     * Body {"userName": ..., "password": ...}; answers data {"token": ...}, or success false and
     * code "401" when the name or password is wrong.
     */
    @RequestMapping(value = "/login", method = RequestMethod.POST, consumes = "application/json")
    @ResponseBody
    public HttpResponse login(@RequestBody Map<String, Object> requestMap) {
        String userName = String.valueOf(requestMap.get("userName"));
        String password = String.valueOf(requestMap.get("password"));
        try {
            authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(userName, password));
        } catch (AuthenticationException e) {
            log.warn("login failed, user: {}, {}", userName, e.getMessage());
            HttpResponse<String> refused = HttpResponse.createInstance("用户名或密码错误", "401");
            refused.setSuccess(false);
            return refused;
        }
        String jwt = JwtUtil.createJWT(userName);
        // 告警详情中的下载链接携带当前登录token
        System.setProperty("loginJwt", jwt);
        Map<String, String> data = new HashMap<>();
        data.put("token", jwt);
        HttpResponse<Map<String, String>> response = new HttpResponse<>();
        response.setData(data);
        return response;
    }
}
