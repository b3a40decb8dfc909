/*
 * Checks label lookup by language and the label JSON files. Before the class it inserts label
 * 990001 in languages 7 and 8 and one cnkey translation, then clears both label caches so the new
 * rows are read. Each test sets the thread's language, and @After resets it so later code gets the
 * default.
 */
package weaver.monitor.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.i18n.cache.LabelComInfo;
import weaver.monitor.i18n.cache.LabelComInfo4CN;
import weaver.monitor.i18n.common.CreateLabelJsonThread;
import weaver.monitor.i18n.common.SystemEnv;
import weaver.monitor.i18n.common.ThreadVarLanguage;
import weaver.monitor.model.HttpResponse;

/**
 * Labels in the chosen language (7 zh_CN, 8 en_US) and the label JSON files.
 */
public class LabelsTest {

    @BeforeClass
    public static void labels() throws Exception {
        JdbcTemplate jdbcTemplate = MonitorTestContext.get().getBean(JdbcTemplate.class);
        // Old test rows are deleted first, so a rerun does not add duplicates.
        jdbcTemplate.update("delete from i18n_label where indexid = 990001");
        jdbcTemplate.update("delete from i18n_label_cnkey where cnkey = '服务已启动'");
        jdbcTemplate.update("insert into i18n_label(indexid, labelname, languageid) values(990001, '服务', 7)");
        jdbcTemplate.update("insert into i18n_label(indexid, labelname, languageid) values(990001, 'Service', 8)");
        jdbcTemplate.update("insert into i18n_label_cnkey(cnkey, labelname, languageid) values('服务已启动', 'Service started', 8)");
        new LabelComInfo().removeLabelCache();
        new LabelComInfo4CN().removeLabelCache();
    }

    @After
    public void defaultLanguage() {
        ThreadVarLanguage.setLanguage(null);
    }

    @Test
    public void labelsComeInTheChosenLanguage() {
        ThreadVarLanguage.setLanguage("8");
        assertEquals("Service", SystemEnv.getHtmlLabelName(990001, "服务"));
        // An unknown id falls back to the default text passed in.
        assertEquals("no label", SystemEnv.getHtmlLabelName(990002, "no label"));
        // In language 8 the cnkey text at the start of the message becomes its translation, and
        // the rest of the message is kept.
        assertEquals("Service started: ecology", HttpResponse.createInstance("服务已启动: ecology").getData());
        ThreadVarLanguage.setLanguage("7");
        assertEquals("服务", SystemEnv.getHtmlLabelName(990001, "x"));
        assertEquals("服务已启动: ecology", HttpResponse.createInstance("服务已启动: ecology").getData());
    }

    @Test
    public void labelJsonIsWrittenPerLanguage() throws Exception {
        // as when the monitor runs from <home>/bin
        String userDir = System.getProperty("user.dir");
        // The file writer resolves its output from user.dir; the old value is restored in finally.
        System.setProperty("user.dir", RuntimeUtil.getMonitorPath() + File.separator + "bin");
        try {
            assertTrue(new CreateLabelJsonThread().createAllLabelFile());
        } finally {
            System.setProperty("user.dir", userDir);
        }
        File dir = new File(RuntimeUtil.getMonitorPath(), "app/build/emonitor/i18nJson");
        assertEquals("Service", JSON.parseObject(FileUtils.readFileToString(new File(dir, "8_monitor.json"), StandardCharsets.UTF_8)).getString("990001"));
        // Language 23 has no rows, yet it still gets a file whose -1 entry holds the no-data text.
        assertEquals("无多语言数据", JSON.parseObject(FileUtils.readFileToString(new File(dir, "23_monitor.json"), StandardCharsets.UTF_8)).getString("-1"));
    }
}
