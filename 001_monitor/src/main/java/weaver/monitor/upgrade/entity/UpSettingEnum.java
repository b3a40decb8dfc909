package weaver.monitor.upgrade.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The upgrade's switches, kept in upSetting.properties of the monitor's configuration directory
 * (configFilePath). The switches that relax a check are stored as the MD5 of name:value, so that
 * they are compared with encryptEquals and can't be set by writing the plain value.
 */
public enum UpSettingEnum {
    /** export the version information when the upgrade is finished */
    AUTO_EXPROT_VERSIONINFO_UPGRADED,
    /** no gateway rule for the half policy */
    CLOSE_UPPOLICY_LIMIT,
    /** verify the check code even when the package has none */
    CLOSE_VERIFY_CHECKCODE,
    /** leave the IM properties as they are after the upgrade */
    DONT_UPDATE_IMPROP_AFTER_UPGRADE,
    /** offer the changed tables as CSV */
    OPEN_DOWNLOAD_UP_TABLE_LIST,
    /** split the front end into halves too */
    OPEN_FRONT_WITH_HALF;

    static File file() {
        return new File(System.getProperty("configFilePath", "."), "upSetting.properties");
    }

    static synchronized Properties load() {
        Properties props = new Properties();
        File f = file();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("读取升级设置失败: " + f, e);
            }
        }
        return props;
    }

    static synchronized void store(Properties props) {
        File f = file();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "upgrade settings");
        } catch (IOException e) {
            throw new IllegalStateException("保存升级设置失败: " + f, e);
        }
    }

    /**
     * The stored value, else dflt.
     */
    public String getPropVal(String dflt) {
        return load().getProperty(name(), dflt);
    }

    /**
     * Whether the stored (encrypted) value is the given one.
     */
    public boolean encryptEquals(String value) {
        String stored = load().getProperty(name());
        return stored != null && stored.equals(encrypt(value));
    }

    public String encrypt(String value) {
        return DigestUtils.md5Hex(name() + ":" + value);
    }

    /**
     * Drops the settings that are no switch of this enum.
     */
    public static void clearUnknowProp() {
        Properties props = load();
        boolean changed = props.keySet().removeIf(k -> {
            for (UpSettingEnum e : values()) {
                if (e.name().equals(k)) {
                    return false;
                }
            }
            return true;
        });
        if (changed) {
            store(props);
        }
    }
}
