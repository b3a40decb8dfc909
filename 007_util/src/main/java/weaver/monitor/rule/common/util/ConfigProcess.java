/*
 * Merges the top-level .properties files of a folder into same-named files under
 * RuntimeUtil.getExtConfigFilePath(), answering status 1 or 0 with a message. A first pass loads
 * every source into a LinkedHashMap, and a second pass merges each entry into its target and
 * rewrites that file.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;

/**
 * Applies a configuration folder an upgrade package brings: each properties file at its top
 * (nacosFile/ is the config center's, left to the caller) is merged, key by key, into the file of
 * that name in the configuration folder (app/config). Nothing is written unless every file reads.
 */
public class ConfigProcess {

    private static final ConfigProcess instance = new ConfigProcess();

    public static ConfigProcess getInstance() {
        return instance;
    }

    public JSONObject upgrade(String configPath) {
        JSONObject res = new JSONObject();
        // Only regular files are listed, so subfolders such as nacosFile are skipped. Null means
        // the path is not a readable directory, while an empty folder gives an empty array and
        // ends with status 1 and 0 files.
        File[] files = new File(configPath).listFiles(f -> f.isFile() && f.getName().endsWith(".properties"));
        if (files == null) {
            res.put("status", 0);
            res.put("message", "配置文件目录" + configPath + "不存在");
            return res;
        }
        // Sorting by path fixes the order, which the LinkedHashMap keeps, in which files are read
        // and written.
        Arrays.sort(files);
        Map<File, Properties> read = new LinkedHashMap<>();
        for (File f : files) {
            try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
                Properties p = new Properties();
                p.load(r);
                read.put(f, p);
            } catch (Exception e) {
                res.put("status", 0);
                res.put("message", "配置文件" + f.getAbsolutePath() + "读取失败：" + e.getMessage());
                return res;
            }
        }
        File targetDir = new File(RuntimeUtil.getExtConfigFilePath());
        try {
            // The mkdirs result is not checked; a directory that cannot be made shows up as the
            // first write's exception.
            targetDir.mkdirs();
            for (Map.Entry<File, Properties> e : read.entrySet()) {
                File target = new File(targetDir, e.getKey().getName());
                Properties merged = new Properties();
                if (target.isFile()) {
                    try (Reader r = new InputStreamReader(Files.newInputStream(target.toPath()), StandardCharsets.UTF_8)) {
                        merged.load(r);
                    }
                }
                // Package values win for shared keys, and keys found only in the target survive:
                // target a=1,b=2 with package b=3,c=4 gives a=1,b=3,c=4.
                merged.putAll(e.getValue());
                // The whole file is rewritten through a UTF-8 writer: its earlier comments and key
                // order are lost, and non-Latin values stay plain text rather than escapes.
                try (Writer w = new OutputStreamWriter(Files.newOutputStream(target.toPath()), StandardCharsets.UTF_8)) {
                    merged.store(w, null);
                }
            }
        } catch (Exception e) {
            res.put("status", 0);
            res.put("message", "配置文件写入" + targetDir + "失败：" + e.getMessage());
            return res;
        }
        res.put("status", 1);
        res.put("message", "配置文件" + configPath + "处理完成，共" + read.size() + "个文件");
        return res;
    }
}
