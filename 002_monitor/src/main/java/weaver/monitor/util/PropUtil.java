package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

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
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), Const.UTF8_CHARSET)) {
                properties.load(reader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    public static String getProperties(String path, String key) {
        return getProperties(new File(path)).getProperty(key);
    }

    /**
     * Sets one key and writes the file back, keeping the other keys.
     */
    public static void writeProperties(String path, String key, String value) {
        Properties properties = getProperties(new File(path));
        properties.setProperty(key, value);
        store(path, properties);
    }

    /**
     * Like writeProperties; synchronized so that concurrent writers of one file do not lose keys.
     */
    public static synchronized void putSafeProperties(String path, String key, String value) {
        writeProperties(path, key, value);
    }

    /**
     * Sets every entry of the map (values written as text) and writes the file back.
     */
    public static synchronized void putSafeObjectProperties(String path, Map<?, ?> values) {
        Properties properties = getProperties(new File(path));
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
