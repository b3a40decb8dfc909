/*
 * Caches the rows of i18n_label_cnkey in a static map keyed "CNKey_languageid", filled lazily
 * under a static lock when empty. Lookups are by label text and language. removeLabelCache clears
 * the map and reloads it in full.
 */
package weaver.monitor.i18n.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class LabelComInfo4CN {
    private static Object lock = new Object();
    private static Map<String, String> labelInfo4CN = new HashMap<String, String>();
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public LabelComInfo4CN() {
        getLabelInfo4CN();
    }

    private void getLabelInfo4CN() {
        synchronized (lock) {
            if (labelInfo4CN == null || labelInfo4CN.size() == 0) {
                setLabelInfo4CN();
            }

        }
    }

    private void setLabelInfo4CN() {
        String sql = "select CNKey,labelname,languageid from i18n_label_cnkey ";
        List<Map<String, Object>> labels = jdbcTemplate.queryForList(sql);
        for (Map<String, Object> label : labels) {
            // CNKey is trimmed here and the label text is trimmed at lookup, so surrounding spaces
            // on either side still match.
            labelInfo4CN.put(label.get("CNKey").toString().trim() + "_" + label.get("languageid"), String.valueOf(label.get("labelname")));
        }

    }

    public String getLabelname4CN(String labelname, int languageid) {
        getLabelInfo4CN();
        return labelInfo4CN.get(labelname.trim() + "_" + languageid);
    }

    /**
     * The static lock is what serializes reloads across instances; the method-level lock covers
     * only this instance.
     */
    public synchronized void removeLabelCache() {
        synchronized (lock) {
            labelInfo4CN.clear();
            setLabelInfo4CN();
        }
    }
}
