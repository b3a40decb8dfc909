package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.Const;

/**
 * Reads and writes the monitor's .properties files as UTF-8. Reading a missing or unreadable
 * file gives empty properties; writing creates the file and its directory.
 */
public class PropUtil {

    private PropUtil() {
    }

    public static Properties getProperties(File file) {
        Properties properties = new Properties();
        load(file, properties);
        return properties;
    }

    private static boolean load(File file, Properties properties) {
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), Const.UTF8_CHARSET)) {
                properties.load(reader);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public static String getProperties(String path, String key) {
        return getProperties(new File(path)).getProperty(key);
    }

    /**
     * Sets one key and writes the file back, keeping the other keys.
     */
    public static void writeProperties(String path, String key, String value) {
        Properties properties = new Properties();
        if (!load(new File(path), properties)) {
            return;
        }
        properties.setProperty(key, value);
        store(path, properties);
    }

    /**
     * Sets one key in place: the line of the key becomes key=value (appended when missing), every
     * other line is kept as it is. The value is written as given, not escaped, so readers of plain
     * key=value lines (hutool Setting, e.g. ConfigFileManager) read it back unchanged. Synchronized
     * so that concurrent writers of one file do not lose keys.
     */
    public static synchronized void putSafeProperties(String path, String key, String value) {
        File file = new File(path);
        try {
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), Charset.forName(Const.UTF8_CHARSET)) : new ArrayList<>();
            boolean found = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                int sep = StringUtils.indexOfAny(line, '=', ':');
                if (!line.startsWith("#") && !line.startsWith("!") && key.equals((sep < 0 ? line : line.substring(0, sep)).trim())) {
                    lines.set(i, key + "=" + value);
                    found = true;
                }
            }
            if (!found) {
                lines.add(key + "=" + value);
            }
            UtilFile.createDirs(file.getAbsoluteFile().getParent());
            Files.write(file.toPath(), lines, Charset.forName(Const.UTF8_CHARSET));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets every entry of the map (values written as text) and writes the file back.
     */
    public static synchronized void putSafeObjectProperties(String path, Map<?, ?> values) {
        Properties properties = new Properties();
        if (!load(new File(path), properties)) {
            return;
        }
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            properties.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        store(path, properties);
    }

    private static void store(String path, Properties properties) {
        File file = new File(path);
        UtilFile.createDirs(file.getAbsoluteFile().getParent());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Const.UTF8_CHARSET)) {
            properties.store(writer, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
