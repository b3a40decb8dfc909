/*
 * Upgrades Docker-deployed Redis to a new image from a tar package in the temp "redis-update"
 * directory. checkEnvironment gates on OS, deploy type and a config switch, while
 * upgradeMiddleware validates and architecture-checks the package once and then upgrades each
 * Redis server record. For each server it builds a RedisDeployment from run.txt, falling back to
 * dockerInstall.log. The master node then runs docker locally and other nodes run it remotely,
 * each path doing load, stop and remove, rerun with the new image, wait and verify. A failure on
 * one server is logged and counted, and progress goes over websocket to targetId.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.util.DockerRunCommandUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Redis容器化部署升级实现类，支持从Docker安装日志解析启动命令
 */
public class RedisUpgrader implements MiddlewareUpgrader {

    /**
     * Prepended to every log line written by this class so its entries can be filtered.
     */
    private static final String LOG_PREFIX = "RedisUpgrader: ";
    // 文件名会拼接进shell命令，只允许字母、数字、下划线、点和连字符
    private static final Pattern REDIS_FILE_PATTERN = Pattern.compile("(?i)^redis[\\w.\\-]*\\.tar$");
    /**
     * One fixed pause shared by the local and remote paths; containers are checked only once after
     * it, so a slower start counts as failure.
     */
    private static final int CONTAINER_START_WAIT_TIME = 10000; // 容器启动等待时间（毫秒）

    /**
     * Used only to decide whether a server record is handled on the master (local docker) or
     * remotely.
     */
    private final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    /**
     * Source of the Redis server records that upgradeMiddleware iterates over.
     */
    private final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);

    /**
     * Drops the message silently when target or text is blank, so a null targetId still lets the
     * upgrade run with file logging only.
     */
    private void sendWs(String targetId, String message) {
        if (StrUtil.isBlank(targetId) || StrUtil.isBlank(message)) return;
        SendWsProcessor.getInstance().sendWebsocket(targetId, message);
    }

    /**
     * Throws BaseException with code "500" at the first failing gate, in the order OS, deploy
     * type, switch; upgradeMiddleware does not call it itself.
     */
    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "开始执行Redis升级环境检查");

        // 1. 检查操作系统（暂不支持Windows）
        if (SystemUtil.getOsInfo().isWindows()) {
            throw new BaseException("500", "暂不支持Windows环境的Redis容器化升级");
        }

        // 2. 检查是否为容器化部署
        String deployType = ServiceUtil.getServerDeployType("redis");
        // Only the exact lowercase string "docker" passes; blank, "Docker" or any other type is
        // rejected.
        if (StrUtil.isBlank(deployType) || !"docker".equals(deployType)) {
            throw new BaseException("500", "未检测到Redis容器化部署，仅支持容器化部署的升级");
        }

        // 3. 检查升级配置开关
        String updateRedis = StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-redis"), "0");
        // A missing or empty setting becomes "0", so upgrading stays off unless the value is
        // exactly "1".
        if (!"1".equals(updateRedis)) {
            throw new BaseException("500", "此环境暂未开启Redis升级配置，不允许升级");
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + "Redis升级环境检查完成");
    }

    /**
     * Problems with the package (bad name, missing file, architecture mismatch) throw before any
     * server is touched; once the server loop starts, failures are caught per server and the
     * method returns normally even if every server failed.
     */
    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "开始执行Redis容器化升级，升级包: " + fileName);

        // 1. 参数验证
        if (StrUtil.isBlank(fileName) || !REDIS_FILE_PATTERN.matcher(fileName).matches()) {
            // Example: "redis-7.2.11.tar" and "REDIS.tar" pass; "redis 7.tar" (space) and
            // "redis-7.tar.gz" fail because the pattern is anchored and ends in .tar.
            throw new BaseException("500", "无效的Redis升级包文件名，应以redis开头且以.tar结尾，例如: redis-7.2.11.tar");
        }

        // 2. 文件存在性检查
        String redisFile = ConfigPath.TEMP_DIR_PATH + "redis-update" + File.separator + fileName;
        // TEMP_DIR_PATH is joined to "redis-update" with no separator added, so it must already
        // end with one for this path to be right.
        if (!FileUtil.exist(redisFile)) {
            String errorMsg = "Redis升级包文件不存在: " + redisFile;
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // 3. 提取版本号用于日志
        String version = extractVersionFromFileName(fileName);
        // Version text is only for messages; "redis-7.2.11.tar" gives "7.2.11".
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                + "开始升级Redis，升级包版本标识: " + version);

        // 4. 解析并检测镜像架构
        try {
            // The check loads the image into the local docker and compares it with this JVM's
            // os.arch, even when every target server is remote.
            String architecture = detectImageArchitecture(redisFile);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "镜像架构检测结果: " + architecture);
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                    + "镜像架构: " + architecture);
        } catch (Exception e) {
            String errorMsg = "镜像架构检测失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + errorMsg);
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            // Any detection error, mismatch included, aborts the whole upgrade here.
            throw new BaseException("500", errorMsg);
        }

        // 5. 获取所有Redis容器化部署的服务器信息
        List<ServerInfo> redisInfos = serverInfoManager.getServerInfosByServerName("redis");
        // No records means no work: a message is sent and the method returns without throwing.
        if (redisInfos.isEmpty()) {
            String msg = "未找到任何Redis容器化部署，升级取消";
            LoggerUtil.writeInfoLog(LOG_PREFIX + msg);
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + msg);
            return;
        }

        // 6. 逐个处理Redis部署
        int successCount = 0;
        // failedCount always equals failedServers.size(); both are updated only in the catch
        // below.
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();

        for (ServerInfo serverInfo : redisInfos) {
            // Null records are skipped without being counted as success or failure, yet still
            // included in the total from redisInfos.size().
            if (serverInfo == null || serverInfo.getMachineInfo() == null) continue;
            String serverIp = serverInfo.getMachineInfo().getIp();
            String machineId = serverInfo.getMachineInfo().getId();
            String logPrefix = "服务器[" + serverIp + "]: ";

            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始处理");
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                    + logPrefix + "开始升级");

            try {
                // 6.1 从ServerInfo构造RedisDeployment对象（包含启动命令）
                RedisDeployment deployment = createDeploymentFromServerInfo(serverInfo);

                // 6.2 区分本地和远程升级
                if (machineInfoManager.isMasterMonitor(machineId)) {
                    // Master servers run docker commands through the local shell; all others get
                    // the package transferred and run commands via executeRemoteCommand.
                    upgradeRedisOnMaster(deployment, redisFile, targetId, logPrefix);
                } else {
                    upgradeRedisOnRemote(deployment, redisFile, fileName, targetId, logPrefix);
                }
                // Reached only after the chosen path verified every container running, so success
                // means verified, not just commands issued.
                successCount++;
                LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "升级完成");
                sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                        + logPrefix + "升级完成");
            } catch (Exception e) {
                // Catching here keeps one server's failure from stopping the rest; the server is
                // reported by IP.
                failedCount++;
                failedServers.add(serverIp);
                String errorMsg = logPrefix + "升级失败: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + errorMsg);
                sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            }
        }

        // 7. 输出汇总信息
        String summaryMsg = String.format("Redis升级完成，总共: %d，成功: %d，失败: %d",
                redisInfos.size(), successCount, failedCount);
        // Example: three records, one null, one upgraded, one failed gives total 3, success 1,
        // failed 1.
        LoggerUtil.writeInfoLog(LOG_PREFIX + summaryMsg);
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);

        // Failed IPs are listed only when at least one server failed.
        if (failedCount > 0) {
            String failedMsg = "升级失败的服务: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(LOG_PREFIX + failedMsg);
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + "Redis容器化升级流程完成");
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                + "Redis容器化升级流程完成");
    }

    @Override
    public String getType() {
        // Identifier this upgrader reports through MiddlewareUpgrader.
        return "redis";
    }

    // ========== 私有辅助方法 ==========
    /**
     * 从ServerInfo对象构造RedisDeployment，优先读取run.txt，失败时解析dockerInstall.log
     */
    private RedisDeployment createDeploymentFromServerInfo(ServerInfo serverInfo) throws Exception {
        String serverIp = serverInfo.getMachineInfo().getIp();
        String machineId = serverInfo.getMachineInfo().getId();
        // A null or empty installPath falls back to serverDir; a whitespace-only value is not
        // replaced but is rejected by the blank check below.
        String installPath = StrUtil.emptyToDefault(serverInfo.getInstallPath(), serverInfo.getServerDir());

        if (StrUtil.isBlank(installPath)) {
            throw new Exception("安装路径为空，无法读取run.txt");
        }

        // 1. 优先从run.txt获取启动命令
        String runFilePath = installPath + File.separator + "run.txt";
        String runScript = null;
        try {
            // run.txt is read on the target machine by machineId; blank content or any read error
            // falls through to the log-based fallback instead of failing.
            runScript = RemoteFileUtil.read(runFilePath, machineId);
            if (StrUtil.isNotBlank(runScript)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "使用run.txt中的启动命令: " + serverIp);
                return new RedisDeployment(serverIp, installPath, runScript.trim(), machineId);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "run.txt不存在或读取失败，尝试从dockerInstall.log解析: " + e.getMessage());
        }

        // 2. 从dockerInstall.log解析启动命令
        runScript = extractRedisScriptFromDockerLog(serverIp);
        // Both sources failed, so this server is counted as failed by the caller's catch.
        if (StrUtil.isBlank(runScript)) {
            String errorMsg = String.format("无法获取服务器[%s]的redis启动命令：run.txt不存在且dockerInstall.log中未找到匹配的redis部署命令", serverIp);
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            throw new Exception(errorMsg);
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + "从dockerInstall.log成功解析redis启动命令: " + serverIp);
        // The constructor can still throw if no container name can be parsed from the recovered
        // script.
        return new RedisDeployment(serverIp, installPath, runScript.trim(), machineId);
    }

    /**
     * 从dockerInstall.log中提取指定服务器的redis相关命令，以最后一次出现的命令为准
     * @param serverIp 目标服务器IP
     * @return 合并后的redis启动命令，失败返回null
     */
    private String extractRedisScriptFromDockerLog(String serverIp) {
        // The log is read from the local package directory for every server, and lines are
        // filtered by server IP.
        String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "dockerInstall.log";
        if (!FileUtil.exist(logPath)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "dockerInstall.log文件不存在: " + logPath);
            return null;
        }

        // The whole log is read into memory as UTF-8 before parsing.
        String logContent = FileUtil.readUtf8String(logPath);
        if (StrUtil.isBlank(logContent)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "dockerInstall.log文件为空");
            return null;
        }
        // Returns null when nothing matches, which the caller treats as a missing command.
        return parseRedisCommandsFromLogContent(logContent, serverIp);
    }

    /**
     * 从日志内容中解析匹配的redis命令
     */
    private String parseRedisCommandsFromLogContent(String logContent, String targetServerIp) {
        // 匹配格式：[时间]服务器IP开始执行命令：docker run ...
        // 捕获组1：服务器IP, 捕获组2：命令
        Pattern logLinePattern = Pattern.compile(
            "\\[[\\d\\-\\s:]+\\]\\s*([0-9.]+)开始执行命令：(.+)"
        );

        // Splitting on "\n" leaves any "\r", which the per-line trim removes; matcher.find lets
        // text precede the bracketed time, and the IP group accepts only digits and dots.
        String[] lines = logContent.split("\n");
        // 使用LinkedHashMap：键为容器名称，值为负责该容器的最后一条命令
        Map<String, String> commandByContainer = new LinkedHashMap<>();
        // Counts every accepted line, duplicates included, so it can exceed the number of distinct
        // containers.
        int matchCount = 0;

        for (String line : lines) {
            line = StrUtil.trim(line);
            if (StrUtil.isBlank(line)) continue;

            Matcher matcher = logLinePattern.matcher(line);
            if (!matcher.find()) continue;

            // Group 1 is the dotted IP, compared exactly with the target; group 2 is the rest of
            // the line after the colon.
            String logServerIp = StrUtil.trim(matcher.group(1));
            String command = StrUtil.trim(matcher.group(2));

            // 检查是否是目标服务器且是redis命令
            if (targetServerIp.equals(logServerIp) && isRedisDockerCommand(command)) {
                // 提取命令中的容器名称
                String containerName = null;
                // Only the first container name of a command is used as its key, so a command
                // naming several containers is stored under the first.
                List<String> containerNames = DockerRunCommandUtil.extractContainerNames(command);
                if (!containerNames.isEmpty()) {
                    containerName = containerNames.get(0);
                }

                // Lines whose command names no container are dropped even if they look like Redis
                // commands.
                if (!StrUtil.isBlank(containerName)) {
                    // 如果存在则先移除，保证按最后一次出现的顺序排列
                    if (commandByContainer.containsKey(containerName)) {
                        // LinkedHashMap.put on an existing key keeps its old position, so removing
                        // first moves the container to the end; lines A(redis1), B(redis2),
                        // C(redis1) give order B then C.
                        commandByContainer.remove(containerName);
                    }
                    commandByContainer.put(containerName, command);
                    matchCount++;
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "找到服务器[" + targetServerIp + "]的redis命令: " + command);
                }
            }
        }

        if (commandByContainer.isEmpty()) {
            return null;
        }
        // In that example matchCount is 3 and the map holds 2, so the duplicate note is logged.
        if (matchCount > commandByContainer.size()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务器[" + targetServerIp + "]发现多个redis命令("
                    + matchCount + "个)，按容器保留最后一次出现的命令");
        }

        // Commands come out in order of each container's last appearance, joined with ";\n" for
        // splitToCommands later.
        return String.join(";\n", commandByContainer.values());
    }

    /**
     * 判断是否为Redis相关的docker命令
     */
    private boolean isRedisDockerCommand(String command) {
        // Only commands that begin exactly with "docker run" qualify; a prefix such as "sudo "
        // rejects the line.
        if (StrUtil.isBlank(command) || !command.startsWith("docker run")) {
            return false;
        }
        // Either a Redis server or sentinel process in the command, or a container name containing
        // "redis", marks it as Redis.
        boolean hasRedisProcess = command.contains("redis-server")
                || command.contains("redis-sentinel");
        // Any name containing "rediscluster" or "redis-sentinel" also contains "redis". So this
        // term is true whenever one of the command's container names contains "redis".
        boolean hasRedisName = command.contains("--name")
                && DockerRunCommandUtil.extractContainerNames(command).stream()
                .anyMatch(name -> name != null && name.contains("redis"));
        return hasRedisProcess || hasRedisName;
    }

    /**
     * 检测镜像架构
     */
    private String detectImageArchitecture(String imagePath) throws Exception {
        // Declared outside the try so the finally block can remove whatever image was loaded.
        String loadedImageName = null;
        try {
            String loadCommand = "docker load -i " + imagePath;
            List<String> loadResultList = CommandUtil.execSystemCommand(loadCommand, true);
            String loadOutput = String.join("\n", loadResultList).trim();
            LoggerUtil.writeInfoLog(LOG_PREFIX + "临时加载镜像结果: " + loadOutput);

            // A blank name throws before inspect, and the finally block then has nothing to
            // remove.
            loadedImageName = DockerRunCommandUtil.extractImageNameFromDockerLoadOutput(loadOutput);
            if (StrUtil.isBlank(loadedImageName)) {
                throw new Exception("无法从docker load结果中提取镜像名称: " + loadOutput);
            }

            String inspectCommand = String.format("docker inspect %s --format='{{.Architecture}}'", loadedImageName);
            List<String> inspectResultList = CommandUtil.execSystemCommand(inspectCommand, true);
            String inspectResult = String.join("\n", inspectResultList).trim();
            // Quotes from the --format template are stripped, leaving values such as "amd64" or
            // "arm64".
            String architecture = inspectResult.replace("'", "").trim();
            LoggerUtil.writeInfoLog(LOG_PREFIX + "检测到镜像架构: " + architecture);

            // Java reports os.arch as e.g. "amd64" on 64-bit x86 and "aarch64" on 64-bit ARM;
            // lowercasing keeps the contains checks stable.
            String systemArch = StrUtil.nullToEmpty(System.getProperty("os.arch")).toLowerCase();
            LoggerUtil.writeInfoLog(LOG_PREFIX + "当前系统架构: " + systemArch);

            boolean x86Image = architecture.contains("amd64") || architecture.contains("x86_64");
            boolean x86System = systemArch.contains("amd64") || systemArch.contains("x86_64");
            boolean armImage = architecture.contains("arm64");
            boolean armSystem = systemArch.contains("aarch64") || systemArch.contains("arm64");

            // Example: image "amd64" with system "amd64" returns "x86_64"; image "arm64" with
            // system "aarch64" returns "arm64"; any other pairing, such as a 32-bit "arm" image,
            // throws.
            if (x86Image && x86System) return "x86_64";
            if (armImage && armSystem) return "arm64";
            throw new Exception(String.format("架构不兼容: 镜像架构[%s], 系统架构[%s]", architecture, systemArch));
        } finally {
            // Runs on success and failure, so the probe image is removed even after a mismatch;
            // "|| true" keeps the shell status successful, and errors are only logged so the
            // original result or exception stands.
            if (StrUtil.isNotBlank(loadedImageName)) {
                try {
                    String removeCommand = String.format("docker rmi %s 2>/dev/null || true", loadedImageName);
                    CommandUtil.execSystemCommand(removeCommand);
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "已清理临时镜像: " + loadedImageName);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "清理临时镜像失败: " + loadedImageName);
                }
            }
        }
    }

    /**
     * 从文件名提取版本号
     */
    private String extractVersionFromFileName(String fileName) {
        if (StrUtil.isBlank(fileName)) return "unknown";
        // Example: "redis_7.tar" gives "7", "redis-7.2.tar" gives "7.2", and "redis.tar" finds
        // nothing because the group needs at least one character, so "unknown".
        Pattern pattern = Pattern.compile("(?i)redis[-_]?(.+)\\.tar");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) return matcher.group(1);
        return "unknown";
    }

    /**
     * 在master节点本地升级Redis容器
     */
    private void upgradeRedisOnMaster(RedisDeployment deployment, String redisFile,
                                       String targetId, String logPrefix) throws Exception {
        // The image is loaded before any container is stopped, so a failed load aborts while the
        // old containers still run.
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始本地升级流程");

        // 1. 加载新镜像并获取镜像名称
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "加载新镜像");
        String loadCommand = "docker load -i " + redisFile;
        List<String> loadResultList = CommandUtil.execSystemCommand(loadCommand, true);
        String loadOutput = String.join("\n", loadResultList).trim();
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "镜像加载结果: " + loadOutput);

        // Used only for the success message; the run script is rewritten from the full load output
        // below.
        String newImageName = DockerRunCommandUtil.extractImageNameFromDockerLoadOutput(loadOutput);
        if (StrUtil.isBlank(newImageName)) {
            throw new Exception("docker load失败或未返回镜像名称: " + loadOutput);
        }

        // 2. 停止并删除所有相关容器
        for (String containerName : deployment.containerNames) {
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                    + logPrefix + "停止并删除旧容器: " + containerName);
            // Only containers named in the run script are stopped and removed, each with a stop
            // before a forced removal.
            CommandUtil.execSystemCommand("docker stop " + containerName, true);
            CommandUtil.execSystemCommand("docker rm -f " + containerName, true);
        }

        // 3. 替换启动命令中的镜像并执行
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                + logPrefix + "启动新容器");
        // Passes the raw docker load output rather than newImageName to rewrite the images in the
        // saved script.
        String newRunScript = DockerRunCommandUtil.updateScriptDockerRunImages(
                deployment.runScript, loadOutput);

        // 4. 逐条执行docker run命令
        List<String> commands = DockerRunCommandUtil.splitToCommands(newRunScript);
        for (String command : commands) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "执行命令: " + command);
            // Each command runs separately in order; for multi-container scripts this follows the
            // order of the script.
            CommandUtil.execSystemCommand(command);
        }

        // 5. 等待容器启动并验证
        Thread.sleep(CONTAINER_START_WAIT_TIME);
        // After the wait each container is checked once; the first one not running throws, and by
        // then the old containers have already been removed.
        for (String containerName : deployment.containerNames) {
            boolean running = isContainerRunningLocal(containerName);
            if (!running) {
                throw new Exception("容器启动失败或未在运行状态: " + containerName);
            }
        }

        // Success is logged only after every container passed the running check.
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "本地升级成功，新镜像: " + newImageName);
    }

    /**
     * 在远程节点升级Redis容器
     */
    private void upgradeRedisOnRemote(RedisDeployment deployment, String redisFile,
                                       String fileName, String targetId, String logPrefix) throws Exception {
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始远程升级流程");

        // 1. 传输升级包到远程节点
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                + logPrefix + "传输升级包到远程节点");
        List<String> fileList = new ArrayList<>();
        fileList.add(redisFile);
        try {
            // The package is sent with the install path as destination; later steps assume it
            // arrives as installPath plus fileName on the remote machine.
            HttpClient.postUpdateSecurity(deployment.serverIp, false, deployment.installPath, fileList);
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "升级包传输成功");
        } catch (Exception e) {
            // Only the cause's message is kept in the rethrown exception; the caller logs it as
            // this server's failure.
            throw new Exception("传输升级包失败: " + e.getMessage());
        }

        // 2. 远程加载新镜像并获取镜像名称
        String remoteFilePath = deployment.installPath + File.separator + fileName;
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                + logPrefix + "加载新镜像");
        // Loads from the transferred copy, not from the local temp path.
        String loadCommand = "docker load -i " + remoteFilePath;
        String loadOutput = executeRemoteCommand(deployment.machineId, loadCommand);
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "远程镜像加载结果: " + loadOutput);

        // A blank name means the remote load failed, and the old containers are left untouched.
        String newImageName = DockerRunCommandUtil.extractImageNameFromDockerLoadOutput(loadOutput);
        if (StrUtil.isBlank(newImageName)) {
            throw new Exception("远程docker load失败或未返回镜像名称: " + loadOutput);
        }

        // 3. 停止并删除远程所有相关容器并启动新容器
        for (String containerName : deployment.containerNames) {
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                    + logPrefix + "停止并删除旧容器: " + containerName);
            // Outputs of the remote stop and removal are ignored; the later running check is the
            // only verification.
            executeRemoteCommand(deployment.machineId, "docker stop " + containerName);
            executeRemoteCommand(deployment.machineId, "docker rm -f " + containerName);
        }

        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                + logPrefix + "启动新容器");
        // Same rewrite as the local path, driven by the remote load output.
        String newRunScript = DockerRunCommandUtil.updateScriptDockerRunImages(
                deployment.runScript, loadOutput);

        // 4. 远程逐条执行docker run命令
        List<String> commands = DockerRunCommandUtil.splitToCommands(newRunScript);
        for (String command : commands) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "远程执行命令: " + command);
            // Each command is sent as its own remote call, in script order.
            executeRemoteCommand(deployment.machineId, command);
        }

        // 5. 等待容器启动并验证
        Thread.sleep(CONTAINER_START_WAIT_TIME);
        // Same single check after the fixed wait as the local path, but through the remote command
        // channel.
        for (String containerName : deployment.containerNames) {
            boolean running = isContainerRunningRemote(deployment.machineId, containerName);
            if (!running) {
                throw new Exception("远程容器启动失败或未在运行状态: " + containerName);
            }
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "远程升级成功，新镜像: " + newImageName);
    }

    // ========== 容器状态检查方法 ==========
    private boolean isContainerRunningLocal(String containerName) {
        // The "|| echo false" fallback makes a missing container print "false" instead of nothing;
        // quotes are stripped and only the first whitespace token counts, so "true" is running and
        // "false" or empty is not.
        String cmd = "docker inspect --format='{{.State.Running}}' " + containerName
                + " 2>/dev/null || echo false";
        List<String> result = CommandUtil.execSystemCommand(cmd, true);
        String out = String.join("\n", result).trim().replace("'", "");
        if (StrUtil.isBlank(out)) return false;
        String firstToken = out.split("\\s+")[0];
        return "true".equalsIgnoreCase(firstToken);
    }

    /**
     * Remote twin of the local check, parsing the joined remote output the same way.
     */
    private boolean isContainerRunningRemote(String machineId, String containerName) {
        String cmd = "docker inspect --format='{{.State.Running}}' " + containerName
                + " 2>/dev/null || echo false";
        String out = executeRemoteCommand(machineId, cmd).trim().replace("'", "");
        if (StrUtil.isBlank(out)) return false;
        String firstToken = out.split("\\s+")[0];
        return "true".equalsIgnoreCase(firstToken);
    }

    /**
     * 执行远程命令（使用CommandUtil.executeRemoteCommand）
     */
    private String executeRemoteCommand(String machineId, String command) {
        // Output lines are joined with "\n"; callers trim or parse the text themselves.
        List<String> resultList = CommandUtil.executeRemoteCommand(machineId, command);
        return String.join("\n", resultList);
    }

    // ========== 内部数据类 ==========
    private static class RedisDeployment {
        /**
         * Used to address the file transfer for remote servers.
         */
        public String serverIp;
        public String installPath;
        /**
         * Trimmed start command from run.txt or the merged log commands, possibly several joined
         * with ";\n".
         */
        public String runScript;
        /**
         * Identifies the machine for remote reads and commands, and for the master check.
         */
        public String machineId;
        /**
         * Drives which containers are stopped, removed and then checked for running state.
         */
        public List<String> containerNames;

        /**
         * Fails construction when no container name can be parsed, so every RedisDeployment has at
         * least one name to stop and verify.
         */
        public RedisDeployment(String serverIp, String installPath, String runScript, String machineId) throws Exception {
            this.serverIp = serverIp;
            this.installPath = installPath;
            this.runScript = runScript;
            this.machineId = machineId;
            this.containerNames = DockerRunCommandUtil.extractContainerNames(runScript);
            if (containerNames == null || containerNames.isEmpty()) {
                throw new Exception("无法从启动脚本解析容器名称，请确认run.txt中包含docker run --name");
            }
        }
    }
}
