/*
 * Runs a Nacos credential sync in the background once the root Spring context has refreshed.
 * onApplicationEvent skips child contexts and starts a daemon thread, so startup does not wait.
 * That thread runs performSyncWithRetry, which calls NacosAuthSyncService.performSync up to three
 * times, five seconds apart. It stops at the first success or when interrupted.
 */
package weaver.monitor.sync;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

import weaver.monitor.util.LoggerUtil;

/**
 * Nacos认证同步启动监听器
 * 用于在应用启动完成后检测并设置Nacos认证信息
 * 
 */
@Component
public class NacosAuthSyncStartupListener implements ApplicationListener<ContextRefreshedEvent> {
    
    @Autowired
    private NacosAuthSyncService nacosAuthSyncService;
    
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // 确保只在根应用上下文中执行（避免子上下文重复执行）
        if (event.getApplicationContext().getParent() == null) {
            LoggerUtil.writeInfoLog("检测到根应用上下文刷新完成事件，准备执行 Nacos 认证信息自动同步");
            
            // 异步执行同步任务，避免阻塞应用启动过程
            try {
                // 创建新线程执行同步任务
                Thread syncThread = new Thread(this::performSyncWithRetry, "nacos-auth-sync-thread");
                syncThread.setDaemon(true); // 设置为守护线程，不阻止JVM退出
                syncThread.start();
                
                LoggerUtil.writeInfoLog("Nacos 认证信息同步任务已启动（后台执行）");
            } catch (Exception e) {
                // Only a failure to create or start the thread lands here; failures inside the
                // sync are handled on the background thread and never reach this catch.
                LoggerUtil.writeErrorLog(e, "启动 Nacos 认证信息同步任务失败");
                // 记录异常但不影响应用启动
            }
        } else {
            LoggerUtil.writeInfoLog("检测到子应用上下文刷新事件，跳过执行");
        }
    }
    
    /**
     * 执行同步任务，带重试机制
     */
    private void performSyncWithRetry() {
        int maxRetries = 3; // 最大重试次数
        long retryDelayMs = 5000; // 重试间隔5秒
        
        // The attempt counter starts at 1 so the log reads 1/3, 2/3, 3/3; a sync that always fails
        // is tried at about 0 s, 5 s and 10 s.
        for (int i = 1; i <= maxRetries; i++) {
            try {
                LoggerUtil.writeInfoLog("执行 Nacos 认证信息同步 (尝试 {}/{})", i, maxRetries);
                nacosAuthSyncService.performSync();
                LoggerUtil.writeInfoLog("Nacos 认证信息同步任务执行完成");
                return; // 成功执行，退出循环
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Nacos 认证信息同步任务执行失败 (尝试 {}/{}): {}", i, maxRetries, e.getMessage());
                
                // Sleeping only when another attempt remains means the third failure ends the loop
                // at once, without an extra five-second wait.
                if (i < maxRetries) {
                    try {
                        LoggerUtil.writeInfoLog("等待 {} 毫秒后进行第 {} 次重试", retryDelayMs, i + 1);
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException ie) {
                        LoggerUtil.writeInfoLog("重试等待被中断", ie);
                        // Restoring the interrupt flag keeps the interrupt visible after the
                        // catch, and break drops the remaining attempts without logging the final
                        // give-up message.
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    // 最后一次尝试也失败了
                    LoggerUtil.writeInfoLog("Nacos 认证信息同步任务在 {} 次尝试后仍然失败，放弃执行", maxRetries);
                }
            }
        }
    }
}
