package weaver.monitor.sync;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import weaver.monitor.util.LoggerUtil;

/**
 * Nacos 连接测试工具类
 * 用于验证 Nacos 服务器的网络连通性和认证信息有效性
 */
public class NacosConnectionTester {
    
    /**
     * Used both as the socket connect timeout and as the timeout on each HTTP request.
     */
    private static final int CONNECTION_TIMEOUT = 5000; // 连接超时时间(毫秒)
    private static final int READ_TIMEOUT = 5000; // 读取超时时间(毫秒)
    private static final String NACOS_LOGIN_API = "/nacos/v1/auth/login"; // Nacos 登录接口
    private static final String NACOS_SERVER_STATUS_API = "/nacos/v1/console/health/liveness"; // Nacos 服务器状态接口
    
    // 私有构造函数，防止实例化
    private NacosConnectionTester() {}
    
    /**
     * 测试 Nacos 连接和认证信息
     *
     * @param authInfo Nacos 认证信息
     * @return 连接测试结果
     */
    public static ConnectionTestResult testConnection(NacosAuthInfo authInfo) {
        if (authInfo == null) {
            LoggerUtil.writeInfoLog("认证信息为空，无法进行连接测试");
            return ConnectionTestResult.failure("认证信息为空");
        }
        
        // When the info is rejected, the message lists whichever of username, password, address
        // and port getInvalidReason finds empty.
        if (!authInfo.isValid()) {
            String reason = getInvalidReason(authInfo);
            LoggerUtil.writeInfoLog("认证信息不完整，无法进行连接测试: {}", reason);
            return ConnectionTestResult.failure("认证信息不完整: " + reason);
        }
        
        LoggerUtil.writeInfoLog("开始测试 Nacos 连接: {}:{}", authInfo.getServerAddr(), authInfo.getPort());
        
        // 1. 网络连通性测试
        ConnectionTestResult networkTestResult = testNetworkConnectivity(authInfo);
        // A TCP failure returns early, so no HTTP request is sent to an endpoint that cannot be
        // reached.
        if (!networkTestResult.isSuccess()) {
            return networkTestResult;
        }
        
        // 2. HTTP 接口测试和认证测试
        return testHttpConnectionAndAuth(authInfo);
    }
    
    /**
     * 测试网络连通性
     *
     * @param authInfo Nacos 认证信息
     * @return 网络测试结果
     */
    private static ConnectionTestResult testNetworkConnectivity(NacosAuthInfo authInfo) {
        String serverAddr = authInfo.getServerAddr();
        int port;
        
        try {
            // The port is held as a string, so a non-numeric value fails here with its own message
            // before any socket is opened.
            port = Integer.parseInt(authInfo.getPort());
        } catch (NumberFormatException e) {
            LoggerUtil.writeErrorLog(e, "端口号格式错误: {}", authInfo.getPort());
            return ConnectionTestResult.failure("端口号格式错误: " + authInfo.getPort());
        }
        
        // Building the InetSocketAddress inside the try means an out-of-range port such as 70000
        // raises IllegalArgumentException and becomes a network failure, not an escaped exception.
        try (Socket socket = new Socket()) {
            // 设置连接超时时间
            SocketAddress endpoint = new InetSocketAddress(serverAddr, port);
            // Only the TCP handshake is made, and try-with-resources closes the socket straight
            // away. Success shows that something listens on the port, not that it is Nacos.
            socket.connect(endpoint, CONNECTION_TIMEOUT);
            LoggerUtil.writeInfoLog("网络连通性测试成功: {}:{}", serverAddr, port);
            return ConnectionTestResult.success("网络连通性测试通过");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "网络连通性测试失败: {}:{} - {}", serverAddr, port, e.getMessage());
            return ConnectionTestResult.failure("网络连通性测试失败: " + e.getMessage());
        }
    }
    
    /**
     * 测试 HTTP 连接和认证
     *
     * @param authInfo Nacos 认证信息
     * @return 连接测试结果
     */
    private static ConnectionTestResult testHttpConnectionAndAuth(NacosAuthInfo authInfo) {
        String baseUrl = buildBaseUrl(authInfo);
        
        // 1. 测试服务器状态接口（可选）
        ConnectionTestResult statusTestResult = testServerHealth(baseUrl);
        // The health result is only logged; the returned result depends on the login test alone,
        // so a server without the liveness endpoint can still pass.
        if (!statusTestResult.isSuccess()) {
            // 健康检查失败不影响后续认证测试
            LoggerUtil.writeInfoLog("健康检查失败，尝试使用登录接口测试连接");
        }
        
        // 2. 测试登录认证接口
        return testAuthentication(baseUrl, authInfo);
    }
    
    /**
     * 测试服务器健康状态
     *
     * @param baseUrl 服务器基础地址
     * @return 健康检查结果
     */
    private static ConnectionTestResult testServerHealth(String baseUrl) {
        try {
            String statusUrl = baseUrl + NACOS_SERVER_STATUS_API;
            LoggerUtil.writeInfoLog("测试服务器健康状态: {}", statusUrl);
            
            HttpResponse response = HttpRequest.get(statusUrl)
                    .timeout(CONNECTION_TIMEOUT)
                    .execute();
            // Only status 200 counts as healthy. Any other code, or any exception below, gives a
            // failure that the caller merely logs.
            if (response.getStatus() == 200) {
                LoggerUtil.writeInfoLog("Nacos 服务器健康检查通过");
                return ConnectionTestResult.success("服务器健康检查通过");
            } else {
                LoggerUtil.writeInfoLog("Nacos 服务器健康检查返回异常状态码: {}", response.getStatus());
                return ConnectionTestResult.failure("服务器健康检查失败，状态码: " + response.getStatus());
            }
            
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("服务器健康检查失败: {}", e.getMessage());
            return ConnectionTestResult.failure("服务器健康检查失败: " + e.getMessage());
        }
    }
    
    /**
     * 测试用户认证
     *
     * @param baseUrl 服务器基础地址
     * @param authInfo Nacos 认证信息
     * @return 认证测试结果
     */
    private static ConnectionTestResult testAuthentication(String baseUrl, NacosAuthInfo authInfo) {
        try {
            String loginUrl = baseUrl + NACOS_LOGIN_API;
            LoggerUtil.writeInfoLog("测试用户认证: {}", loginUrl);
            
            // 构造认证请求参数
            HttpResponse response = HttpRequest.post(loginUrl)
                    .form("username", authInfo.getUsername())
                    .form("password", authInfo.getPassword())
                    .timeout(CONNECTION_TIMEOUT)
                    .execute();
            // 检查响应状态码
            int statusCode = response.getStatus();
            // 获取响应内容
            String responseBody = response.body();
            // Outcomes are classified as follows. A 200 whose body contains accessToken or
            // "code":200 is a success. A 200 naming an unknown user or a bad password is a
            // credential failure, and any other 200 body is a failure carrying the raw body. A 403
            // is also a credential failure, and any other status is a failure that quotes the
            // code.
            LoggerUtil.writeInfoLog("认证请求响应状态码: {}", statusCode);
            if (statusCode == 200) {
                // 检查响应内容，确认认证是否成功
                if (StrUtil.isNotEmpty(responseBody) && 
                    (responseBody.contains("accessToken") || responseBody.contains("\"code\":200"))) {
                    LoggerUtil.writeInfoLog("Nacos 用户认证成功: username={}", authInfo.getUsername());
                    return ConnectionTestResult.success("用户认证成功");
                } else if (responseBody.contains("user not found") || 
                          responseBody.contains("username or password error")) {
                    LoggerUtil.writeInfoLog("Nacos 用户认证失败: 用户名或密码错误");
                    return ConnectionTestResult.failure("用户名或密码错误");
                } else {
                    LoggerUtil.writeInfoLog("Nacos 认证响应异常: {}", responseBody);
                    return ConnectionTestResult.failure("认证响应异常: " + responseBody);
                }
            } else if (statusCode == 403) {
                LoggerUtil.writeInfoLog("Nacos 用户认证失败: 用户名或密码错误 (403)");
                return ConnectionTestResult.failure("用户名或密码错误");
            } else {
                LoggerUtil.writeInfoLog("Nacos 认证请求失败，状态码: {}", statusCode);
                return ConnectionTestResult.failure("认证请求失败，状态码: " + statusCode);
            }
            
        } catch (Exception e) {
            // Timeouts, refused connections and other request errors all end up as a failure
            // result carrying the exception message.
            LoggerUtil.writeErrorLog(e, "Nacos 用户认证测试失败: {}", e.getMessage());
            return ConnectionTestResult.failure("认证测试失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取认证信息无效的原因
     *
     * @param authInfo Nacos 认证信息
     * @return 无效原因描述
     */
    private static String getInvalidReason(NacosAuthInfo authInfo) {
        if (authInfo == null) return "认证信息为空";
        
        StringBuilder reason = new StringBuilder();
        
        // Each empty field appends its label plus ", ". Missing password and port give "缺少密码,
        // 缺少端口, " before trimming.
        if (StrUtil.isEmpty(authInfo.getUsername())) {
            reason.append("缺少用户名, ");
        }
        if (StrUtil.isEmpty(authInfo.getPassword())) {
            reason.append("缺少密码, ");
        }
        if (StrUtil.isEmpty(authInfo.getServerAddr())) {
            reason.append("缺少服务器地址, ");
        }
        if (StrUtil.isEmpty(authInfo.getPort())) {
            reason.append("缺少端口, ");
        }
        
        if (reason.length() > 0) {
            // Cutting the last two characters removes the trailing ", "; the length check keeps an
            // all-present result as an empty string instead of a negative length.
            reason.setLength(reason.length() - 2); // 移除最后的 ", "
        }
        
        return reason.toString();
    }
    
    /**
     * 构建服务器基础地址
     *
     * @param authInfo Nacos 认证信息
     * @return 基础地址
     */
    private static String buildBaseUrl(NacosAuthInfo authInfo) {
        return "http://" + authInfo.getServerAddr() + ":" + authInfo.getPort();
    }
    
    /**
     * 连接测试结果类
     */
    public static class ConnectionTestResult {
        private final boolean success;
        private final String message;
        /**
         * Set in the constructor, so it records when the result was produced, not when the request
         * began.
         */
        private final long timestamp;
        
        private ConnectionTestResult(boolean success, String message) {
            this.success = success;
            this.message = message;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * With the constructor private, these two factories are the only way to build a result,
         * and every field is final once built.
         */
        public static ConnectionTestResult success(String message) {
            return new ConnectionTestResult(true, message);
        }
        
        public static ConnectionTestResult failure(String message) {
            return new ConnectionTestResult(false, message);
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public long getTimestamp() { return timestamp; }
        
        @Override
        public String toString() {
            return "ConnectionTestResult{" +
                    "success=" + success +
                    ", message='" + message + '\'' +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }
}
