/*
 * Resolves every path the tool uses from one home directory. The home is read once, from the
 * monitor.home system property or else user.dir, and held by a lazily created singleton. Paths are
 * derived again on each call. The H2 check, the table list and the extra properties re-read their
 * files on every call, so edits to the data source, schema or properties file take effect without
 * a restart.
 */
package weaver.monitor.dbmanager.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import weaver.monitor.dbmanager.util.SpringConfigUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;

/**
 * <pre>
 * 数据库管理工具的配置，全部取自运维平台的主目录（系统属性monitor.home，未设置时为当前目录）：
 *   db/monitordb.mv.db                               H2数据库文件
 *   db/bak/&lt;日期&gt;/                                    备份目录（每个日期一个目录，内含每表一个CSV）
 *   app/WEB-INF/classes/spring/core-datasource.xml   运维平台的数据源
 *   app/WEB-INF/classes/db/schema-h2.sql             运维平台的建表脚本（表清单由此而来）
 *   app/config/dbmanager.properties                  可选，restoreSql.*：恢复后执行的语句
 * </pre>
 *
 */
public class Config {
    private static Config instance;

    private final File home;

    private Config(File home) {
        // Made absolute so every derived path is absolute; e.g. home "emon" under /opt becomes
        // /opt/emon.
        this.home = home.getAbsoluteFile();
    }

    /**
     * synchronized so concurrent first calls create only one instance. The home is fixed at that
     * first call, so setting monitor.home afterwards has no effect.
     */
    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config(new File(System.getProperty("monitor.home", System.getProperty("user.dir"))));
        }
        return instance;
    }

    public String getEmonitorHome() {
        return home.getPath();
    }

    public String getEmonitorDbPath() {
        return new File(home, "db" + File.separator + "monitordb.mv.db").getPath();
    }

    public String getEmonitorBackupPath() {
        return new File(home, "db" + File.separator + "bak").getPath();
    }

    public String getEmonitorDataSourceXmlPath() {
        return new File(home, "app/WEB-INF/classes/spring/core-datasource.xml".replace('/', File.separatorChar)).getPath();
    }

    public String getEmonitorSchemaPath() {
        return new File(home, "app/WEB-INF/classes/db/schema-h2.sql".replace('/', File.separatorChar)).getPath();
    }

    /** 与运维平台数据源相同的H2库，另加工具需要的选项（与H2控制台所用的连接串一致）。 */
    public String getH2Url() {
        // e.g. home /opt/emon gives jdbc:h2:file:/opt/emon/db/monitordb, whose data file is the
        // monitordb.mv.db returned by getEmonitorDbPath.
        return "jdbc:h2:file:" + new File(home, "db" + File.separator + "monitordb").getPath()
                + ";AUTO_SERVER=FALSE;MODE=MYSQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
                + ";DB_CLOSE_ON_EXIT=FALSE;FILE_LOCK=NO";
    }

    /** 数据源的驱动为org.h2.Driver时用H2，否则按MySQL处理。每次都重新读取数据源文件。 */
    public boolean isUseH2() {
        return "org.h2.Driver".equals(SpringConfigUtil.readDatabaseConfig(getEmonitorDataSourceXmlPath()).get("driverClassName"));
    }

    /** 运维平台建表脚本中的表，按脚本中的顺序。 */
    public List<String> getTables() {
        return EmonitorBaseDbHelper.readTableNames(getEmonitorSchemaPath());
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        File file = new File(home, "app/config/dbmanager.properties".replace('/', File.separatorChar));
        // A missing file yields empty properties; a read error is rethrown unchecked.
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return properties;
    }
}
