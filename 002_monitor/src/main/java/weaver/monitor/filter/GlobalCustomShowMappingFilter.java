/*
 * Rewrites response bodies for configured URIs. When ResponseModifyProperties is enabled and the
 * request URI exactly equals one of a rule's patterns, the rest of the chain writes into an
 * in-memory buffer through a wrapped response. The buffered body is then decoded as UTF-8, passed
 * through the rule's text replacement, and written to the real response. Requests with no matching
 * rule, or with the feature disabled, pass through untouched. Rules are read from
 * ResponseModifyProperties on every request, so configuration changes apply to the next request.
 */
package weaver.monitor.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import weaver.monitor.config.ResponseModifyProperties;
import weaver.monitor.log.Logger;

public class GlobalCustomShowMappingFilter implements Filter {
    private static final Logger logger = Logger.getLogger(GlobalCustomShowMappingFilter.class);


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Checked before any casting or buffering, so a disabled feature adds no cost.
        if (!ResponseModifyProperties.isEnabled()) {
            chain.doFilter(request, response);
            return;
        }

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String uri = httpRequest.getRequestURI();
        ResponseModifyProperties.RuleConfig matchedRule = findMatchedRule(uri);

        if (matchedRule == null) {
            chain.doFilter(request, response);
            return;
        }

        // 缓冲响应内容
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A single writer shared by every getWriter call, so text written through it piles up in
        // its own buffer and must be flushed before the bytes are read.
        PrintWriter bufferWriter = new PrintWriter(buffer);
        ServletResponse wrappedResponse = new HttpServletResponseWrapper(httpResponse) {
            @Override
            public ServletOutputStream getOutputStream() {
                // Each call returns a new stream object, but all of them write straight into the
                // same buffer; isReady is always true and the listener is ignored because writes
                // never block.
                return new ServletOutputStream() {
                    @Override
                    public void write(int b) {
                        buffer.write(b);
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setWriteListener(WriteListener writeListener) {
                    }
                };
            }

            @Override
            public PrintWriter getWriter() {
                return bufferWriter;
            }
        };

        // Status and headers still go to the real response through the wrapper; only the body is
        // captured.
        chain.doFilter(request, wrappedResponse);
        // Without this flush, content the handler wrote through getWriter would still sit in the
        // PrintWriter and be missing from the buffer.
        bufferWriter.flush();

        // Decoded as UTF-8 whatever content type the handler declared.
        String originalContent = buffer.toString(StandardCharsets.UTF_8.name());
        String modifiedContent = applyModification(originalContent, matchedRule);

        // 修改响应内容
        if (!originalContent.equals(modifiedContent)) {
            // Clears any unflushed body data in the underlying response before the rewritten bytes
            // go out; e.g. replacing "abc" with "abcd" once in a 100-byte body gives a content
            // length of 101.
            response.resetBuffer();
            byte[] modifiedBytes = modifiedContent.getBytes(StandardCharsets.UTF_8);
            // the length the handler set was the original body's
            response.setContentLength(modifiedBytes.length);
            OutputStream out = response.getOutputStream();
            out.write(modifiedBytes);
            out.flush();
        } else {
            // 响应内容没有改变，直接输出原始内容
            OutputStream out = response.getOutputStream();
            // The original bytes are copied as they are, not re-encoded from the decoded string.
            out.write(buffer.toByteArray());
            out.flush();
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns the first enabled rule, in list order, that has a pattern equal to the URI after
     * trimming the pattern; there are no wildcards, so " /a/b " matches "/a/b" but not "/a/b/".
     * getRequestURI includes the context path and leaves out the query string.
     */
    private ResponseModifyProperties.RuleConfig findMatchedRule(String uri) {
        List<ResponseModifyProperties.RuleConfig> rules = ResponseModifyProperties.getRules();
        for (ResponseModifyProperties.RuleConfig rule : rules) {
            if (rule.isEnabled() && !rule.getUrlPatterns().isEmpty()) {
                for (String pattern : rule.getUrlPatterns()) {
                    if (uri.equals(pattern.trim())) {
                        return rule;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null search or replace text leaves the body unchanged; any exception, such as a
     * PatternSyntaxException from a bad regex or a bad group reference in the replacement, is
     * logged and the original body is returned.
     */
    private String applyModification(String content, ResponseModifyProperties.RuleConfig rule) {
        String searchText = rule.getSearchText();
        String replaceText = rule.getReplaceText();
        if (searchText == null || replaceText == null) {
            return content;
        }

        try {
            // 处理正则表达式
            if ("regex".equals(rule.getSearchType())) {
                // In regex mode replaceText is a regex replacement string, so "$1" refers to a
                // group and a literal "$" or "\" has to be escaped.
                int flags = rule.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
                Pattern pattern = Pattern.compile(searchText, flags);

                if (rule.isReplaceAll()) {
                    return pattern.matcher(content).replaceAll(replaceText);
                } else {
                    return pattern.matcher(content).replaceFirst(replaceText);
                }
            }
            // 处理普通文本替换
            else {
                if (rule.isCaseSensitive()) {
                    if (rule.isReplaceAll()) {
                        return content.replace(searchText, replaceText);
                    } else {
                        // 使用正则表达式的方式处理第一次出现的情况
                        return content.replaceFirst(Pattern.quote(searchText), Matcher.quoteReplacement(replaceText));
                    }
                } else {
                    // 不区分大小写的替换
                    String lowerContent = content.toLowerCase();
                    String lowerSearch = searchText.toLowerCase();

                    StringBuilder result = new StringBuilder(content);
                    int index = lowerContent.indexOf(lowerSearch);
                    int count = 0;

                    // count stops the loop after one replacement unless replaceAll is set; the
                    // search resumes after the inserted text, so replacement text that contains
                    // the search text is not matched again. Example: "Foo foo", search "FOO",
                    // replace "bar": a match at 0 gives "bar foo", the search from 3 finds 4,
                    // giving "bar bar".
                    while (index >= 0 && (rule.isReplaceAll() || count == 0)) {
                        result.replace(index, index + searchText.length(), replaceText);
                        lowerContent = result.toString().toLowerCase();
                        index = lowerContent.indexOf(lowerSearch, index + replaceText.length());
                        count++;
                    }

                    return result.toString();
                }
            }
        } catch (Exception e) {
            logger.error("修改响应失败", e);
            return content;
        }
    }

}
