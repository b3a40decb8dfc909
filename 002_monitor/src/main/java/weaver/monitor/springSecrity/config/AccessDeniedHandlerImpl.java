/*
 * Called by Spring Security when an authenticated user lacks permission for a resource; it
 * serializes an HttpResponse carrying an "insufficient permission" message to JSON with fastjson
 * and writes it through WebUtils.renderString instead of a container error page.
 */
package weaver.monitor.springSecrity.config;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.util.WebUtils;

/**
 * 权限不足处理类
 */
@Component
public class AccessDeniedHandlerImpl implements AccessDeniedHandler {

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {

        // Only a message is passed here, while the authentication entry point also supplies the
        // code "403".
        HttpResponse<String> result = HttpResponse.createInstance("权限不足");
        String json = JSON.toJSONString(result);
        WebUtils.renderString(response,json);
    }
}
