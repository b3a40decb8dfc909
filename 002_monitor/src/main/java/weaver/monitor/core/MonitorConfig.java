/*
 * Keeps one process-wide key/value configuration in a static concurrent map, shared by every
 * caller through static accessors, with the key names declared here as string constants. When the
 * class loads, the map is first given the path of the running JVM's launcher and then every entry
 * read from env.properties in the external config directory. saveEnvFile copies the map into the
 * retained Properties object and rewrites that same file as UTF-8. The file is read only once,
 * during class initialization.
 */
package weaver.monitor.core;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;

public class MonitorConfig {

  /**
   * ConcurrentHashMap rejects null values, so setProperty's null check keeps put from throwing.
   */
  private static final ConcurrentHashMap<String, Object> config = new ConcurrentHashMap<String, Object>();

  public static final String ECOLOGY = "ecology";
  public static final String EMOBILE7 = "emobile7";
  public static final String EMOBILE6 = "emobile6";
  public static final String EBRIDGE = "ebridge";
  public static final String ESEARCH = "esearch";


  public static final String SYSTEM_TYPE = "systemType";
  public static final String WIN_START_MODE = "winstartmode";
  public static final String WIN_START_MODE_U = "user";
  public static final String WIN_START_MODE_S = "system";
  public static final String SYSTEM_WIN = "windows";
  public static final String SYSTEM_LINUX = "linux";

  public static final String MONITORHOME = "MONITORHOME";

  public static final String ECOLOGY_DAEMON_PID = "ecologyDaemonPid";
  public static final String SERVER_TYPE = "serverType";
  public static final String SERVER_TYPE_RESIN = "Resin";
  public static final String SERVER_TYPE_TONG = "Tong";
  public static final String SERVER_TYPE_TOMCAT = "Tomcat";
  public static final String ECOLOGY_JAVA_EXE = "ecologyJavaExe";
  public static final String ORI_SERVER_CONF = "oriServerConf";
  public static final String ORI_SERVER_HOME = "oriServerHome";
  public static final String ECOLOGY_URL_ROOT = "ecologyUrl";
  public static final String ECOLOGY_PORT = "ecologyPort";
  public static final String WATCHDOG_PORT = "watchdogPort";
  public static final String ECOLOGY_ROOT_DIRECTORY = "ecologyRootDirectory";
  public static final String ECOLOGY_CONTEXT = "ecologyContext";

  public static final String ECOLOGY_COMPANY_NAME = "ecologyCompanyName";
  public static final String ECOLOGY_CONCURRENT_FLAG = "ecologyConcurrentFlag";
  public static final String ECOLOGY_BIG_VERSION = "ecologyBigVersion";
  public static final String ECOLOGY_EXPIREDATE = "ecologyExpiredate";
  public static final String ECOLOGY_HRMNUM = "ecologyHrmnum";
  public static final String ECOLOGY_CID = "ecologyCid";
  public static final String ECOLOGY_LICENSECODE = "ecologyLicensecode";

  public static final String ECOLOGY_WATCHDOG_PID = "ecologywPid";
  public static final String ECOLOGY_PID = "ecologyPid";
  public static final String ORI_SERVER_VERSION = "ecologyServerVersion";
  public static final String ORI_SERVER_FILE_ENCODING = "ecologyFileEncoding";

  public static final String EM7_URL = "emUrl";
  public static final String EM7_HTTPS_URL = "emhttpsUrl";
  public static final String EM7_ROOT_HOME = "emRootHome";
  public static final String EM7_ROOT_CONF = "emRootConf";
  public static final String EM7_PORT = "emPort";
  public static final String EM7_PID = "em7Pid";
  public static final String EM7_JAVA_EXE = "em7JavaExe";

  public static final String EBRIDGE_URL = "ebUrl";
  public static final String EBRIDGE_HTTPS_URL = "ebhttpsUrl";
  public static final String EBRIDGE_ROOT_HOME = "ebRootHome";
  public static final String EBRIDGE_ROOT_CONF = "ebRootConf";
  public static final String EBRIDGE_PORT = "ebPort";
  public static final String EBRIDGE_PID = "ebPid";
  public static final String EBRIDGE_JAVA_EXE = "ebridgeJavaExe";

  public static final String SEARCH_URL = "searchurl";
  public static final String SEARCH_HTTPS_URL = "searchhttpsurl";
  public static final String SEARCH_HOME = "searchhome";
  public static final String SEARCH_APP_HOME = "searchapphome";
  public static final String SEARCH_CONF = "searchconf";
  public static final String SEARCH_PORT = "searchport";
  public static final String SEARCP_PID = "searchPid";
  public static final String SEARCP_WATCHDOG_PID = "searchwPid";
  public static final String SEARCH_JAVA_EXE = "esearchJavaExe";

  public static final String EM6_URL = "em6Url";
  public static final String EM6_HTTPS_URL = "em6httpsUrl";
  public static final String EM6_ROOT_HOME = "em6RootHome";
  public static final String EM6_ROOT_CONF = "em6RootConf";
  public static final String EM6_PORT = "em6Port";
  public static final String EM6_PID = "em6Pid";
  public static final String EM6_WATCHDOG_PID = "em6wPid";
  public static final String EM6_JAVA_EXE = "em6JavaExe";

  public static final String MONITOR_WATCHDOG_PID = "monitorWPid";
  public static final String MONITOR_PID = "monitorPid";
  public static final String JAVA_EXE = "javaExe";

  public static final String AUTO_UPGRADE = "autoUpgrade";

  public static final String INIT_STATUS = "initStatus";

  private static File envFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "env.properties");
  /**
   * Kept after loading so a save writes back every key ever loaded, including keys later removed
   * from the map.
   */
  private static Properties envConfProp = new Properties();

  static {
    // Set before the file is loaded, so a javaExe entry in env.properties overrides the detected
    // launcher.
    MonitorConfig.setProperty(JAVA_EXE, getJavaExe());
    InputStreamReader reader = null;
    FileInputStream fileInputStream = null;
    try {
      // Creating an empty file on first run lets the load succeed with no entries instead of
      // failing.
      if (!envFile.exists()) {
        envFile.createNewFile();
      }
      fileInputStream = new FileInputStream(envFile);
      reader = new InputStreamReader(fileInputStream, Const.UTF8_CHARSET);
      envConfProp.load(reader);
      // The raw cast works because Properties loaded from a reader holds only String keys and
      // values.
      loadMap((Map) envConfProp);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closes both streams, ignoring nulls left by a failure before they were opened.
      IOUtils.closeQuietly(reader, fileInputStream);
    }
  }

  public static void saveEnvFile() {
    OutputStreamWriter writer = null;
    FileOutputStream fileOutputStream = null;
    try {
      // Opening the stream truncates the file before any entry is written.
      fileOutputStream = new FileOutputStream(envFile);
      writer = new OutputStreamWriter(fileOutputStream, Const.UTF8_CHARSET);
      Map<String, Object> map = getMap();
      Set<String> set = map.keySet();
      for (String key : set) {
        // Values are stored as their string form, so non-string values come back as strings after
        // a reload.
        envConfProp.setProperty(key, map.get(key) + "");
      }
      envConfProp.store(writer, "GENERATED BY MONITOR WEB " + Const.UTF8_CHARSET);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(writer, fileOutputStream);
    }
  }

  /**
   * Returns the previous value for the key, or null when the value is rejected or the key was new.
   * For example, "  " and "../logs" are rejected and leave any existing entry unchanged, while
   * "1.0" is stored.
   */
  public static Object setProperty(String key, Object value) {
    // blank values and values containing ".." are not stored
    if (null != value && !"".equals((value + "").trim()) && !(value + "").trim().contains("..")) {
      return config.put(key, value);
    } else {
      return null;
    }
  }

  public static Object getProperty(String key) {
    return config.get(key);
  }

  /**
   * The default is used only when the key is absent, because the map never holds null values.
   */
  public static Object getProperty(String key, Object defaultValue) {
    Object value = config.get(key);
    return value == null ? defaultValue : value;
  }

  /**
   * Bypasses setProperty's checks, so blank values or values containing ".." read from the file
   * are stored as they are.
   */
  public static void loadMap(Map<String,String> map) {
    config.putAll(map);
  }

  /**
   * Returns the live map, not a copy, so callers' changes alter the shared configuration directly.
   */
  public static Map getMap() {
    return config;
  }


  /**
   * Resolves the launcher from java.home. For example, /opt/jdk/jre becomes /opt/jdk, then
   * bin/javaw is preferred over bin/java. The returned path never has an .exe suffix, even when
   * only the .exe file was found. If neither launcher is readable, or anything throws, it falls
   * back to plain "java".
   */
  private static String getJavaExe() {
    try {
      String javaHome = System.getProperty("java.home");
      File javaHomeFile = new File(javaHome);

      // On JDKs whose java.home points at the bundled jre directory, stepping up to the parent
      // looks for the launcher in the JDK's own bin folder.
      if (javaHomeFile.getName().equals("jre")) {
        javaHomeFile = javaHomeFile.getParentFile();
      }

      if (new File(javaHomeFile, "bin/javaw").canRead() || new File(javaHomeFile, "bin/javaw.exe").canRead()) {
        return new File(javaHomeFile, "bin/javaw").getAbsolutePath();
      } else if (new File(javaHomeFile, "bin/java").canRead() || new File(javaHomeFile, "bin/java.exe").canRead()) {
        return new File(javaHomeFile, "bin/java").getAbsolutePath();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "java";
  }

}
