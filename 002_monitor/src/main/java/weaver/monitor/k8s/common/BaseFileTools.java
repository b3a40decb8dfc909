/*
 * Implements pod file operations by running short shell commands in a pod through the shared
 * KubernetesTools from K8s, and by running kubectl cp locally through UtilShell. Every argument
 * that reaches a shell passes through shellQuote first. Existence checks follow most actions: both
 * read methods call existInPod before caching, and uploadFile and mkdirs judge success by
 * existInPod afterwards. File contents live in one static cache shared by every instance and by
 * both subclasses.
 */
package weaver.monitor.k8s.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.K8sFileTools;
import weaver.monitor.log.Logger;
import weaver.monitor.util.UtilShell;

public class BaseFileTools implements K8sFileTools {

    private static Logger logger = BaseTools.logger;

    /**
     * Keyed by podName immediately followed by filePath; entries expire 30 minutes after they are
     * written, whether or not they are read.
     */
    private static Cache<String, String> fileContentCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).build();

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"' so the shell reads
     * it literally, for example O'Brien becomes 'O'"'"'Brien'. A null becomes the word null,
     * quoted.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }

    @Override
    public boolean existInPod(String path, String podName) {
        // Any output other than 1, ignoring case and surrounding whitespace, counts as absent.
        String lsRs = K8s.K8S_COMMON_TOOLS.doCommandInPod("[ -e " + shellQuote(path) + " ] && echo 1 || echo 0", podName, 10000);
        return lsRs.trim().equalsIgnoreCase("1");
    }

    @Override
    public Map<String, Boolean> existsInPod(List<String> paths, String podName) {
        // Every path starts as present, and only lines reporting 0 flip to false; if the
        // command fails every path reports false.
        Map<String, Boolean> rs = new HashMap<>();
        paths.forEach(p -> {
            rs.put(p, true);
        });
        try {
            // Each output line has the form path, three spaces, then 0 or 1, and the split on
            // three or more whitespace characters below relies on that separator.
            String quotedPaths = paths.stream().map(BaseFileTools::shellQuote).collect(Collectors.joining(" "));
            String lsRs = K8s.K8S_COMMON_TOOLS.doCommandInPod("for file in " + quotedPaths + "; do [ -e \"$file\" ] && echo \"$file   1\" || echo \"$file   0\"; done", podName, 10000);
            List<String> lines = CollectionUtil.newArrayList(Arrays.asList(lsRs.split("\\n")));
            // The first field is the path as the shell echoed it and is used as the map key. A
            // line without the separator throws on the index lookup and falls into the catch
            // below.
            lines.stream().filter(l -> l.split("\\s{3,}")[1].trim().equals("0")).forEach(l -> rs.put(l.split("\\s{3,}")[0], false));
        } catch (Exception e) {
            logger.error(e);
            paths.forEach(p -> rs.put(p, false));
        }
        return rs;
    }

    @Override
    public String readInPod(String filePath, String podName) {
        String cache = fileContentCache.getIfPresent(podName + filePath);
        // Setting container.read.cache to anything other than 1 bypasses the cache, and a cached
        // blank string is treated as a miss and read again.
        if( StringUtils.equals(SystemSetting.getProperty("container.read.cache", "1"),"1") && StringUtils.isNotBlank(cache) ) {
            return cache ;
        }
        // The output is cached only when the file exists, so an error text from cat is not kept.
        String rs = K8s.K8S_COMMON_TOOLS.doCommandInPod("cat " + shellQuote(filePath), podName, 10000);
        if (existInPod(filePath, podName)) {
            fileContentCache.put(podName + filePath, rs);
        }
        return rs;
    }

    @Override
    public String readRealInPod(String filePath, String podName) {
        // Always reads from the pod, but still refreshes the cache for later readInPod calls when
        // the file exists.
        String rs = K8s.K8S_COMMON_TOOLS.doCommandInPod("cat " + shellQuote(filePath), podName, 10000);
        if (existInPod(filePath, podName)) {
            fileContentCache.put(podName + filePath, rs);
        }
        return rs;
    }

    @Override
    public String getPropValueInPod(String path, String key, String podName) {
        // 读取配置文件
        String propContext = readInPod(path, podName);
        // 解析配置文件，获取配置项
        List<String> lines = new ArrayList<>(Arrays.asList(propContext.split("\\n")));
        // A line matches when the text before its first = trims to exactly key, so spaces around
        // the key are allowed; lines without = are skipped.
        List<String> find = lines.stream().filter(l -> l.contains("=") && l.substring(0, l.indexOf("=")).trim().equals(key)).collect(Collectors.toList());
        if (find.size() == 0) {
            return null;
        }
        // When the key appears more than once the last line wins, and the value is returned
        // untrimmed: with lines a.b = x and a.b=y, key a.b yields y, while a.b = x alone would
        // yield " x".
        String findLine = find.get(find.size() - 1);
        return findLine.substring(findLine.indexOf("=") + 1);
    }

    @Override
    public boolean uploadFile(String localPath, String containerPath, String podName, long overTime) {

        File sourceFile = new File(localPath);
        if (!sourceFile.exists()) {
            logger.error("kubectl 上传文件失败，源文件不存在：{}", localPath);
            return false;
        }
        // containerPath must have a parent component; for example, /opt/app/conf.txt gives
        // /opt/app, which is created in the pod when missing, and a failed mkdirs stops before any
        // copy.
        String parentDir = new File(containerPath).getParentFile().getAbsolutePath();
        if (!existInPod(parentDir, podName)) {
            if( ! mkdirs(parentDir, podName) ) {
                return false ;
            }
        }

        // The echo after && prints only when kubectl exits with status 0, which gives the check
        // below a marker apart from kubectl's own output.
        String command = String.format("kubectl -n %s cp %s %s && echo 1", shellQuote(BaseTools.getNamespace()),
                shellQuote(localPath), shellQuote(podName + ":" + containerPath));
        String shellRs = UtilShell.getInstance().doLinuxShell(
                CollectionUtil.newArrayList("/bin/sh", "-c", command), null, "\n", overTime, "kubectl cp update");
        // Success needs kubectl to succeed (the 1 on the last line) and the file in the pod afterwards;
        // an older file at that path alone is no success.
        boolean success = shellRs != null && shellRs.trim().matches("(?s)(.*\\n)?1") && existInPod(containerPath, podName);
        if (!success) {
            logger.error("kubectl 上传文件失败，上传返回结果：{}", shellRs);
        }

        return success;
    }

    @Override
    public boolean downloadFile(String containerPath, String localPath, String podName, long overTime) {

        // 创建本地下载目录
        String parentDir = new File(localPath).getParentFile().getAbsolutePath();
        if (!FileUtil.exist(parentDir)) {
            FileUtil.mkdir(parentDir);
        }

        // A stale local file is deleted first so that the existence check after the copy reflects
        // only this download.
        if (FileUtil.isFile(localPath)) {
            FileUtil.del(localPath);
        }
        String command = String.format("kubectl -n %s cp %s %s", shellQuote(BaseTools.getNamespace()),
                shellQuote(podName + ":" + containerPath), shellQuote(localPath));
        String shellRs = UtilShell.getInstance().doLinuxShell(
                CollectionUtil.newArrayList("/bin/sh", "-c", command), null, "\n", overTime, "kubectl cp download");
        // Success depends only on the local file existing afterwards; the shell output serves only
        // the log.
        boolean success = FileUtil.exist(localPath);
        if (!success) {
            logger.error("kubectl 下载文件失败，下载返回结果：{}", shellRs);
        }

        return success;
    }

    @Override
    public boolean mkdirs(String containerPath, String podName) {
        String command = String.format("mkdir -p %s", shellQuote(containerPath));
        String shellRs = K8s.K8S_COMMON_TOOLS.doCommandInPod(command, podName, 10000);
        // A directory that already existed also counts as success, since only existence is checked
        // after mkdir -p.
        boolean success = existInPod(containerPath, podName);
        if (!success) {
            logger.error("kubectl 创建文件夹失败，返回结果：{}", shellRs);
        }

        return success;
    }

}
