/*
 * Registers the response-rewriting filter at servlet container start-up, but only when
 * ResponseModifyProperties, loaded here first, reports the feature switched on with at least one
 * URL pattern.
 */
package weaver.monitor.config;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.web.WebApplicationInitializer;

import weaver.monitor.filter.GlobalCustomShowMappingFilter;

/**
 * 全局自定义Show Mapping映射初始化器
 * 功能：在Servlet容器启动时注册GlobalCustomShowMappingFilter过滤器
 * <p>
 * 工作流程：
 * 1. 此类在Servlet容器启动时被自动调用（WebApplicationInitializer接口）
 * 2. 加载配置文件判断是否启用
 * 3. 如果启用，则注册GlobalCustomShowMappingFilter过滤器
 * 4. Filter修改响应内容，实现字符串替换
 */
public class GlobalCustomShowMappingInitializer implements WebApplicationInitializer {

    /**
     * Servlet容器启动时调用
     * 注册并配置GlobalCustomShowMappingFilter过滤器
     *
     * @param servletContext Servlet上下文对象
     */
    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {
        // 初始化规则配置（确保在注册过滤器前已经加载配置）
        ResponseModifyProperties.init();

        // 如果配置未启用或没有配置URL模式，则不注册过滤器
        if (!ResponseModifyProperties.isEnabled()) {
            return;
        }

        // addFilter returns null when a filter of this name is already registered, so mappings are
        // added only to a new registration. The patterns are the combined list from all enabled
        // rules. A null dispatcher set means the container default, and false places these
        // mappings before any declared ones.
        FilterRegistration.Dynamic filter = servletContext.addFilter("globalCustomShowMappingFilter", new GlobalCustomShowMappingFilter());
        if (filter != null) {
            // 使用规则中定义的URL匹配模式
            filter.addMappingForUrlPatterns(null, false,
                    ResponseModifyProperties.getUrlPatterns().toArray(new String[0]));
            // 设置异步支持
            filter.setAsyncSupported(true);
        }
    }
}
