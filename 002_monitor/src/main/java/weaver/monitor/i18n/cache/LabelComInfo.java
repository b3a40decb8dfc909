/*
 * Caches the rows of i18n_label in one static map shared by all instances, keyed
 * "indexid_languageid" and holding the labelname. The map is filled lazily under a static lock
 * when empty, either on construction or on lookup. A single key can be reloaded from the database,
 * or the whole cache cleared and reloaded.
 */
package weaver.monitor.i18n.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class LabelComInfo {
    private static Object lock = new Object();
    private static Map<String, String> labelInfo = new HashMap<String, String>();
    /**
     * Looked up once, when the class is initialized, through SpringContextUtil.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public LabelComInfo() {
        getLabelInfo();
    }

    private void getLabelInfo() {
        synchronized (lock) {
            // Emptiness is the only trigger, so an empty table causes a query on every call.
            if (labelInfo == null || labelInfo.size() == 0) {
                setLabelInfo();
            }

        }
    }

    private void setLabelInfo() {
        String sql = "select indexid,labelname,languageid from i18n_label ";
        List<Map<String, Object>> labels = jdbcTemplate.queryForList(sql);
        for (Map<String, Object> label : labels) {
            // For example, indexid 123 with languageid 7 gives key "123_7"; a null labelname is
            // stored as the string "null" by String.valueOf.
            labelInfo.put(label.get("indexid") + "_" + label.get("languageid"), String.valueOf(label.get("labelname")));
        }

    }

    public String getLabelname(Integer labelid, int languageid) {
        getLabelInfo();
        // Returns null when no row exists for that id and language.
        return labelInfo.get(labelid + "_" + languageid);
    }

    /**
     * The key must look like "indexid_languageid"; its two parts are bound in order to the two
     * placeholders. The entry is removed first, so a row deleted from the table stays absent.
     * Always returns true.
     */
    public boolean removeLabeInfoCacheByID(String key) {
        synchronized (lock) {
            labelInfo.remove(key);
            List<String> params = Arrays.asList(key.split("_"));
            String sql = "select indexid,labelname,languageid from i18n_label where indexid = ? and languageid = ?";
            List<Map<String, Object>> labels = jdbcTemplate.queryForList(sql, params.toArray());
            for (Map<String, Object> label : labels) {
                labelInfo.put(label.get("indexid") + "_" + label.get("languageid"), String.valueOf(label.get("labelname")));
            }
        }
        return true;
    }

    public void removeLabelCache() {
        synchronized (lock) {
            labelInfo.clear();
            String sql = "select indexid,labelname,languageid from i18n_label ";
            List<Map<String, Object>> labels = jdbcTemplate.queryForList(sql);
            for (Map<String, Object> label : labels) {
                labelInfo.put(label.get("indexid") + "_" + label.get("languageid"), String.valueOf(label.get("labelname")));
            }
        }
    }


    /**
     * Returns the live shared map, so callers see later reloads.
     */
    public Map<String, String> getlabelInfo() {
        synchronized (lock) {
            if (labelInfo == null || labelInfo.size() == 0) {
                setLabelInfo();
            }
        }
        return labelInfo;
    }
}
