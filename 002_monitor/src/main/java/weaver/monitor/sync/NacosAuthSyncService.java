/*
 * Runs one pass that reconciles Nacos credentials between the config file and the database.
 * performSync loads both records and logs them. It builds candidates with
 * NacosAuthInfo.generateTestCombinations and tests them in order with NacosConnectionTester. At
 * the first success it rewrites only the store whose values differ from that candidate. The
 * outcome is wrapped in a SyncResult and logged, and the class keeps no state between calls.
 */
package weaver.monitor.sync;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

import weaver.monitor.util.LoggerUtil;

@Service
public class NacosAuthSyncService {

    public void performSync() {
        LoggerUtil.writeInfoLog("=== 开始执行 Nacos 认证信息自动同步 ===");

        try {
            // 1. 从配置文件和数据库获取认证信息
            NacosAuthInfo configAuthInfo = ConfigFileManager.loadFromConfigFile();
            // Either loader may return null; each null is handled separately below instead of
            // ending the pass.
            NacosAuthInfo databaseAuthInfo = AroundServerService.loadFromDatabase();

            // 2. 记录获取到的认证信息
            logAuthInfoStatus(configAuthInfo, databaseAuthInfo);

            // 3. 如果两个来源都为空，跳过同步
            if (configAuthInfo == null && databaseAuthInfo == null) {
                // Only the case where both are null stops here; a null database record still goes
                // on and ends as a failure because no candidate can be built.
                LoggerUtil.writeInfoLog("配置文件和数据库中均未找到 Nacos 认证信息，跳过同步过程");
                return;
            }

            // 4. 执行同步逻辑
            SyncResult result = executeSyncLogic(configAuthInfo, databaseAuthInfo);

            // 5. 记录同步结果
            logSyncResult(result);

        } catch (Exception e) {
            // Any exception from loading, testing or saving is logged and ends this pass without
            // reaching the caller; the finally line logs on every path, the early return included.
            LoggerUtil.writeErrorLog(e, "Nacos 认证信息同步过程中发生异常");
        } finally {
            LoggerUtil.writeInfoLog("=== Nacos 认证信息自动同步完成 ===");
        }
    }

    /**
     * 执行同步逻辑
     */
    private SyncResult executeSyncLogic(NacosAuthInfo configAuthInfo, NacosAuthInfo databaseAuthInfo) {
        // 生成所有可能的认证信息组合
        List<NacosAuthInfo> testCombinations = NacosAuthInfo.generateTestCombinations(configAuthInfo, databaseAuthInfo);

        // Empty when the database record is null or lacks host or port, or when neither source has
        // both a username and a password.
        if (testCombinations.isEmpty()) {
            LoggerUtil.writeInfoLog("无法生成有效的测试组合，缺少必要的连接信息");
            return SyncResult.failure("缺少必要的IP和端口信息，无法进行连接测试");
        }

        LoggerUtil.writeInfoLog("生成了 {} 种认证信息测试组合，开始逐一测试", testCombinations.size());

        // 逐一测试每种组合
        for (int i = 0; i < testCombinations.size(); i++) {
            NacosAuthInfo testAuthInfo = testCombinations.get(i);

            // 确定认证信息来源
            String authSource = (configAuthInfo != null
                    && Objects.equals(testAuthInfo.getUsername(), configAuthInfo.getUsername())
                    && Objects.equals(testAuthInfo.getPassword(), configAuthInfo.getPassword()))
                    ? "配置文件用户名密码" : "数据库用户名密码";

            LoggerUtil.writeInfoLog("测试组合 {}: 使用{} + 数据库IP端口", i + 1, authSource);
            LoggerUtil.writeInfoLog("测试参数: username={}, serverAddr={}:{}, namespace={}",
                    testAuthInfo.getUsername(),
                    testAuthInfo.getServerAddr(),
                    testAuthInfo.getPort(),
                    testAuthInfo.getNamespace() != null ? testAuthInfo.getNamespace() : "未设置");

            // 测试连接
            NacosConnectionTester.ConnectionTestResult testResult =
                    NacosConnectionTester.testConnection(testAuthInfo);

            // The first candidate that connects wins and the rest are never tested, so when both
            // credential pairs work the config pair is the one synced.
            if (testResult.isSuccess()) {
                LoggerUtil.writeInfoLog("[ok] 找到正确的认证信息！使用: {}", authSource);
                LoggerUtil.writeInfoLog("停止后续测试，开始同步正确的认证信息");

                // 立即停止后续测试，将正确的认证信息同步到配置文件和数据库
                return performCorrectAuthSync(testAuthInfo, configAuthInfo, databaseAuthInfo, authSource);
            } else {
                LoggerUtil.writeInfoLog("[x] 组合 {} 连接测试失败: {}", i + 1, testResult.getMessage());
            }
        }

        // 所有组合都测试失败
        LoggerUtil.writeInfoLog("所有认证信息组合都测试失败，无法找到正确的用户名密码");
        return SyncResult.failure("所有可能的用户名密码组合都无法连接到Nacos服务器");
    }

    /**
     * 执行正确认证信息的同步到配置文件和数据库
     */
    private SyncResult performCorrectAuthSync(NacosAuthInfo validAuthInfo,
                                              NacosAuthInfo configAuthInfo,
                                              NacosAuthInfo databaseAuthInfo,
                                              String authSource) {
        // These defaults are overwritten by the comparisons just below; the two checks decide
        // which stores are written.
        boolean configNeedsUpdate = false;
        boolean databaseNeedsUpdate = false;

        // 检查配置文件是否需要更新
        configNeedsUpdate = isConfigInfoDifferent(validAuthInfo, configAuthInfo);

        // 检查数据库是否需要更新
        databaseNeedsUpdate = isDatabaseInfoDifferent(validAuthInfo, databaseAuthInfo);

        // 如果都不需要更新，说明信息已经正确
        if (!configNeedsUpdate && !databaseNeedsUpdate) {
            LoggerUtil.writeInfoLog("[ok] 配置文件和数据库中的认证信息都已经正确，无需任何更新");
            return SyncResult.success(String.format("使用%s测试成功，所有认证信息都已经正确",
                    authSource), validAuthInfo);
        }

        // Starts at true so that a store needing no update is never counted as a failed write in
        // generateSyncResult.
        boolean configSyncSuccess = true;
        boolean databaseSyncSuccess = true;

        // 同步到配置文件
        if (configNeedsUpdate) {
            LoggerUtil.writeInfoLog("配置文件中的认证信息需要更新");
            // The config file receives the candidate's host and port, which are the database's,
            // along with the credentials.
            NacosAuthInfo configUpdateInfo = NacosAuthInfo.createForUpdate(
                    validAuthInfo, NacosAuthInfo.SourceType.CONFIG_FILE);

            configSyncSuccess = ConfigFileManager.saveToConfigFile(configUpdateInfo);
            if (configSyncSuccess) {
                LoggerUtil.writeInfoLog("[ok] 配置文件认证信息同步成功");
            } else {
                // No exception exists here; failure is known only from the false return of the
                // save call.
                LoggerUtil.writeErrorLog(null, "[x] 配置文件认证信息同步失败");
            }
        }

        // 同步到数据库
        if (databaseNeedsUpdate) {
            LoggerUtil.writeInfoLog("数据库中的认证信息需要更新");
            NacosAuthInfo databaseUpdateInfo = NacosAuthInfo.createForUpdate(
                    validAuthInfo, NacosAuthInfo.SourceType.DATABASE);

            databaseSyncSuccess = AroundServerService.saveToDatabase(databaseUpdateInfo);
            if (databaseSyncSuccess) {
                LoggerUtil.writeInfoLog("[ok] 数据库认证信息同步成功");
            } else {
                LoggerUtil.writeErrorLog(null, "[x] 数据库认证信息同步失败");
            }
        }

        // 返回综合结果
        return generateSyncResult(authSource, configNeedsUpdate, databaseNeedsUpdate,
                configSyncSuccess, databaseSyncSuccess, validAuthInfo);
    }

    /**
     * 检查配置文件信息是否与有效的认证信息不同
     */
    private boolean isConfigInfoDifferent(NacosAuthInfo validAuthInfo, NacosAuthInfo configAuthInfo) {
        // A missing config record is always treated as different, so it is written whenever any
        // candidate connects.
        if (configAuthInfo == null) {
            return true; // 配置文件信息缺失，需要更新
        }

        // 比较关键字段
        if (!Objects.equals(validAuthInfo.getUsername(), configAuthInfo.getUsername())) {
            return true;
        }

        if (!Objects.equals(validAuthInfo.getPassword(), configAuthInfo.getPassword())) {
            return true;
        }

        // Namespace is compared only for the config file; the database comparison below ignores
        // it.
        if (!Objects.equals(validAuthInfo.getNamespace(), configAuthInfo.getNamespace())) {
            return true;
        }

        // serverAddr 和 port 不参与比较

        return false;
    }

    /**
     * 检查数据库信息是否与有效的认证信息不同
     */
    private boolean isDatabaseInfoDifferent(NacosAuthInfo validAuthInfo, NacosAuthInfo databaseAuthInfo) {
        // Same null rule as the config check; only username and password decide a database update.
        if (databaseAuthInfo == null) {
            return true; // 数据库信息缺失，需要更新
        }

        // 比较用户名和密码
        if (!Objects.equals(validAuthInfo.getUsername(), databaseAuthInfo.getUsername())) {
            return true;
        }

        if (!Objects.equals(validAuthInfo.getPassword(), databaseAuthInfo.getPassword())) {
            return true;
        }

        // serverAddr 和 port 不参与比较

        return false;
    }

    /**
     * 生成最终的同步结果
     */
    private SyncResult generateSyncResult(String authSource,
                                          boolean configNeedsUpdate,
                                          boolean databaseNeedsUpdate,
                                          boolean configSyncSuccess,
                                          boolean databaseSyncSuccess,
                                          NacosAuthInfo validAuthInfo) {
        // Maps the four flags to an outcome. Both stores updated and both saved gives success, and
        // both failed gives failure. One of two failed still counts as success with a partial
        // message. When only one store needed an update, its own save result decides.
        if (configNeedsUpdate && databaseNeedsUpdate) {
            // 两个都需要更新
            if (configSyncSuccess && databaseSyncSuccess) {
                return SyncResult.success(String.format("使用%s测试成功，已同步到配置文件和数据库",
                        authSource), validAuthInfo);
            } else if (!configSyncSuccess && !databaseSyncSuccess) {
                return SyncResult.failure(String.format("使用%s测试成功，但同步过程完全失败", authSource));
            } else {
                // A partial write is reported as success and keeps the used candidate, so callers
                // cannot tell it from a full sync by isSuccess alone.
                return SyncResult.success(String.format("使用%s测试成功，部分同步完成", authSource), validAuthInfo);
            }
        } else if (configNeedsUpdate) {
            // 只有配置文件需要更新
            if (configSyncSuccess) {
                return SyncResult.success(String.format("使用%s测试成功，已同步到配置文件", authSource), validAuthInfo);
            } else {
                return SyncResult.failure(String.format("使用%s测试成功，但配置文件同步失败", authSource));
            }
        } else if (databaseNeedsUpdate) {
            // 只有数据库需要更新
            if (databaseSyncSuccess) {
                return SyncResult.success(String.format("使用%s测试成功，已同步到数据库", authSource), validAuthInfo);
            } else {
                return SyncResult.failure(String.format("使用%s测试成功，但数据库同步失败", authSource));
            }
        }

        // 理论上不会到达这里
        return SyncResult.success(String.format("使用%s测试成功，无需更新", authSource), validAuthInfo);
    }

    /**
     * 同步配置文件信息到数据库
     */
    private boolean syncConfigToDatabase(NacosAuthInfo configAuthInfo) {
        // Refuses to write when the database has no Nacos record, returning false instead of
        // creating one; exceptions also become false.
        try {
            // 检查数据库是否存在 Nacos 记录
            if (!AroundServerService.hasNacosRecord()) {
                LoggerUtil.writeInfoLog("数据库中不存在 Nacos 记录，无法同步配置文件信息");
                return false;
            }

            boolean success = AroundServerService.saveToDatabase(configAuthInfo);
            if (success) {
                LoggerUtil.writeInfoLog("配置文件信息已成功同步到数据库");
            } else {
                LoggerUtil.writeInfoLog("配置文件信息同步到数据库失败");
            }
            return success;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "配置文件信息同步到数据库时发生异常");
            return false;
        }
    }

    /**
     * 同步数据库信息到配置文件
     */
    private boolean syncDatabaseToConfig(NacosAuthInfo databaseAuthInfo) {
        // Writes the database record to the config file unchanged, tag included; any exception is
        // logged and returned as false.
        try {
            boolean success = ConfigFileManager.saveToConfigFile(databaseAuthInfo);
            if (success) {
                LoggerUtil.writeInfoLog("数据库信息已成功同步到配置文件");
            } else {
                LoggerUtil.writeInfoLog("数据库信息同步到配置文件失败");
            }
            return success;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "数据库信息同步到配置文件时发生异常");
            return false;
        }
    }

    /**
     * 记录认证信息获取状态
     */
    private void logAuthInfoStatus(NacosAuthInfo configAuthInfo, NacosAuthInfo databaseAuthInfo) {
        LoggerUtil.writeInfoLog("--- 认证信息检查结果 ---");

        if (configAuthInfo != null) {
            // isValid checks this record against the rule for its own tag, so a config record can
            // show valid without host or port.
            LoggerUtil.writeInfoLog("配置文件: 找到认证信息 - username={}, namespace={}, valid={}",
                    configAuthInfo.getUsername(),
                    configAuthInfo.getNamespace(),
                    configAuthInfo.isValid());
        } else {
            LoggerUtil.writeInfoLog("配置文件: 未找到有效的认证信息");
        }

        if (databaseAuthInfo != null) {
            LoggerUtil.writeInfoLog("数据库: 找到认证信息 - ip={}, port={}, username={}, valid={}",
                    databaseAuthInfo.getServerAddr(),
                    databaseAuthInfo.getPort(),
                    databaseAuthInfo.getUsername(),
                    databaseAuthInfo.isValid());
        } else {
            LoggerUtil.writeInfoLog("数据库: 未找到有效的认证信息");
        }
    }

    /**
     * 记录同步结果
     */
    private void logSyncResult(SyncResult result) {
        LoggerUtil.writeInfoLog("--- 同步结果 ---");
        if (result.isSuccess()) {
            LoggerUtil.writeInfoLog("同步成功: {}", result.getMessage());
            // 测试组合不带来源类型，需判空
            if (result.getUsedAuthInfo() != null && result.getUsedAuthInfo().getSourceType() != null) {
                LoggerUtil.writeInfoLog("使用的认证信息来源: {}",
                        result.getUsedAuthInfo().getSourceType().getDescription());
            }
        } else {
            LoggerUtil.writeInfoLog("同步失败: {}", result.getMessage());
        }
    }

    /**
     * 同步结果包装类
     */
    private static class SyncResult {
        /**
         * success is true only when the result was made by success(...), and failure(...) always
         * leaves usedAuthInfo null.
         */
        private final boolean success;
        private final String message;
        private final NacosAuthInfo usedAuthInfo;

        private SyncResult(boolean success, String message, NacosAuthInfo usedAuthInfo) {
            this.success = success;
            this.message = message;
            this.usedAuthInfo = usedAuthInfo;
        }

        public static SyncResult success(String message, NacosAuthInfo usedAuthInfo) {
            return new SyncResult(true, message, usedAuthInfo);
        }

        /**
         * No record is attached on failure, which is why logSyncResult reads the used record only
         * inside its success branch.
         */
        public static SyncResult failure(String message) {
            return new SyncResult(false, message, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public NacosAuthInfo getUsedAuthInfo() {
            return usedAuthInfo;
        }
    }
}
