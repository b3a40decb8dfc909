/*
 * Finds the directory that holds a cluster's rules and hands it to RuleRecorder to load. For one
 * cluster id the lookup order is the RULE_CONFIG table, then the rule-reload.properties file in
 * the external config directory, then a scan of the directory named by the
 * core.scanRule.scannedPath system property. reloadAllForce loads the "rule-base" cluster first,
 * and only if that works does it load every other cluster's directory. The directory list comes
 * from the table, or from the properties file when the table gives none. The single instance is
 * built eagerly, so its JdbcTemplate is fetched from the Spring context once, when the class is
 * first initialized.
 */
package weaver.monitor.core;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.SpringContextUtil;

public class BaseLoaderHelper {

    private static BaseLoaderHelper helper = new BaseLoaderHelper();
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private BaseLoaderHelper() {
    }

    public static BaseLoaderHelper getInstance() {
        return helper;
    }

    /**
     * Returns false when no base rule path is found, or when both list sources return null. Other
     * clusters are then loaded one by one, and a failing directory is printed without stopping the
     * rest.
     */
    public boolean reloadAllForce() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (reloadBaseRule()) {
            List<String> ruleDirs = queryRuleConfigsFromDB("rule-base");
            // A query error gives null and no other rows gives an empty list; either case falls
            // back to the properties file.
            if (ruleDirs == null || ruleDirs.size() == 0) {
                ruleDirs = queryRuleConfigsFromProp("rule-base");
            }
            if (ruleDirs != null) {
                for (String ruleDir : ruleDirs) {
                    try {
                    	RuleRecorder.getInstance().load(ruleDir, null);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // This is reached and returns true even when the list is empty or every load
                // failed.
                return true;
            }
        }
        return false;
    }

    public boolean reloadBaseRule() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        return reloadRule("rule-base");
    }

    /**
     * 依次从数据库、配置文件、扫描目录中查找规则路径并加载
     */
    public boolean reloadRule(String clusterId) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        String rulePath = queryRuleConfigFromDB(clusterId);
        if (rulePath == null) {
            rulePath = queryRuleConfigFromProp(clusterId);
        }
        if (rulePath == null) {
            rulePath = queryRuleConfigFromScannedDir(clusterId);
        }
        if (rulePath != null) {
            RuleRecorder.getInstance().load(rulePath, null);
            return true;
        }
        return false;
    }

    /**
     * Same three-step lookup as reloadRule, but it only returns the path and loads nothing.
     */
    public String queryRuleConfig(String clusterId) {
        String rulePath = queryRuleConfigFromDB(clusterId);
        if (rulePath == null) {
            rulePath = queryRuleConfigFromProp(clusterId);
            if (rulePath == null) {
                rulePath = queryRuleConfigFromScannedDir(clusterId);
            }
        }
        return rulePath;
    }

    private String queryRuleConfigFromDB(String clusterId) {
        try {
            String sql = "SELECT CLUSTER_DIR_PATH FROM RULE_CONFIG WHERE CLUSTER_ID=?";
            List<String> rs = jdbcTemplate.query(sql, new Object[]{clusterId}, new RowMapper<String>() {
                public String mapRow(ResultSet rs, int i) throws SQLException {
                    return rs.getString(1);
                }
            });
            // When several rows share a cluster id, the first row returned is used; with no ORDER
            // BY that row is not fixed.
            return rs == null || rs.size() == 0 ? null : rs.get(0);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private List<String> queryRuleConfigsFromDB(String excludeClusterId) {
        try {
            // Under SQL's != rule, rows whose CLUSTER_ID is NULL are left out too.
            String sql = "SELECT CLUSTER_DIR_PATH FROM RULE_CONFIG WHERE CLUSTER_ID!=?";
            List<String> rs = jdbcTemplate.query(sql, new Object[]{excludeClusterId}, new RowMapper<String>() {
                public String mapRow(ResultSet rs, int i) throws SQLException {
                    return rs.getString(1);
                }
            });
            return rs;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the key clusterId + ".dirPath", for example "rule-base.dirPath". It returns null when
     * the file is missing, empty or unreadable, or when the key is absent.
     */
    private String queryRuleConfigFromProp(String clusterId) {
        File ruleReloadConfigFile = new File(RuntimeUtil.getExtConfigFilePath(), "rule-reload.properties");
        if (ruleReloadConfigFile.isFile() && ruleReloadConfigFile.length() > 0) {
            InputStreamReader reloadInput = null;
            try {
                reloadInput = new InputStreamReader(new FileInputStream(ruleReloadConfigFile), "UTF-8");
                Properties prop = new Properties();
                prop.load(reloadInput);
                return prop.getProperty(clusterId + "." + "dirPath");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(reloadInput);
            }
        }
        return null;
    }

    private List<String> queryRuleConfigsFromProp(String excludeClusterId) {
        File ruleReloadConfigFile = new File(RuntimeUtil.getExtConfigFilePath(), "rule-reload.properties");
        if (ruleReloadConfigFile.isFile() && ruleReloadConfigFile.length() > 0) {
            InputStreamReader reloadInput = null;
            try {
                reloadInput = new InputStreamReader(new FileInputStream(ruleReloadConfigFile), "UTF-8");
                Properties prop = new Properties();
                prop.load(reloadInput);
                List<String> rs = new ArrayList<>();
                for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                    try {
                        String key = entry.getKey().toString();
                        // The exclusion is a prefix match: with excludeClusterId "rule-base", a
                        // key "rule-base2.dirPath" is skipped as well.
                        if (key.endsWith(".dirPath") && !key.startsWith(excludeClusterId)) {
                            rs.add(entry.getValue().toString());
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return rs;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(reloadInput);
            }
        }
        return null;
    }

    private String queryRuleConfigFromScannedDir(final String clusterId) {
        String scannedPath = System.getProperty("core.scanRule.scannedPath");
        if (scannedPath == null) {
            return null;
        }
        // listFiles gives null when scannedPath is not a directory or cannot be read, and the
        // check below covers that case.
        File[] fs = new File(scannedPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory() && pathname.getName().startsWith(clusterId)) {
                    return true;
                }
                return false;
            }
        });
        if (fs != null && fs.length > 0) {
            // 将名称最大的目录移到末尾
            for (int i = 0; i < fs.length - 1; i++) {
                // One pass that compares each name with the last slot and swaps leaves the
                // greatest name last. For names [b, c, a]: at i=0, b > a, so swap to [a, c, b]; at
                // i=1, c > b, so swap to [a, b, c], and c is picked. The comparison is by string,
                // so "x-9" beats "x-10".
                if (fs[i].getName().compareTo(fs[fs.length - 1].getName()) > 0) {
                    File f = fs[fs.length - 1];
                    fs[fs.length - 1] = fs[i];
                    fs[i] = f;
                }
            }
            return fs[fs.length - 1].getAbsolutePath();
        }
        return null;
    }

}
