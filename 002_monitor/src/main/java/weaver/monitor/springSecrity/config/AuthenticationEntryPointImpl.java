/*
 * Called by Spring Security when an unauthenticated request reaches a protected resource. Requests
 * aimed at the H2 console are redirected to the front-end login route, and every other request
 * gets a JSON HttpResponse with a re-login message and code "403", written via WebUtils.
 */
package weaver.monitor.springSecrity.config;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.util.WebUtils;

/**
 * 认证失败 返回给前端
 */
@Component
public class AuthenticationEntryPointImpl implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        HttpResponse<String> result = HttpResponse.createInstance("认证失败请重新登录", "403");
        String json = JSON.toJSONString(result);
        // contains matches anywhere in the URI, so any path holding h2-console is redirected, and
        // the return keeps the JSON from being written after the redirect.
        if(request.getRequestURI().contains("h2-console")){
            response.sendRedirect("/#/emonitor/login");
            return;
        }

        WebUtils.renderString(response,json);
    }
}
