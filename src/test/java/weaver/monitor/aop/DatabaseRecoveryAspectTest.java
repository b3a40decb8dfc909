/*
 * Drives the monitor's JdbcTemplate from the shared test context. An H2 alias maps CORRUPT_READ()
 * to a static method that throws, a zip holding a marker file is placed in db/bak, and the test
 * expects the marker to appear in db after the failing select. A second test checks that an
 * ordinary SQL error still reaches the caller.
 */
package weaver.monitor.aop;

import static org.junit.Assert.assertTrue;

import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;

/**
 * JdbcExecuteAspect on the monitor's JdbcTemplate: a statement failing with H2's damaged-file
 * error brings back the backup zip of db/bak into db.
 */
public class DatabaseRecoveryAspectTest {

    private static JdbcTemplate jdbcTemplate;

    /**
     * Called by H2 for CORRUPT_READ(): fails as H2 does on a damaged file.
     */
    public static String corruptRead() throws SQLException {
        throw new SQLException("File corrupted while reading record: \"[1] stream data key:1 pos:11 remaining:0\"", "90030", 90030);
    }

    @BeforeClass
    public static void alias() throws Exception {
        jdbcTemplate = MonitorTestContext.get().getBean(JdbcTemplate.class);
        // IF NOT EXISTS is needed because the context and its database outlive this class within
        // the test JVM.
        jdbcTemplate.update("CREATE ALIAS IF NOT EXISTS CORRUPT_READ FOR \"" + DatabaseRecoveryAspectTest.class.getName() + ".corruptRead\"");
    }

    @Test
    public void damagedFileIsRestoredFromTheBackup() throws Exception {
        File db = new File(RuntimeUtil.getMonitorPath(), "db");
        File marker = new File(db, "restored-from-backup.txt");
        // A marker left by an earlier run is removed so that the assertion proves this run's
        // restore.
        marker.delete();
        File content = new File("target/backup-content/restored-from-backup.txt");
        FileUtils.writeStringToFile(content, "backup", StandardCharsets.UTF_8);
        File zip = new File(db, "bak/monitordb.mv.bak.zip");
        zip.getParentFile().mkdirs();
        // false keeps the file at the zip's root, so restoring into db puts it at
        // db/restored-from-backup.txt.
        ZipUtil.zip(zip, false, content);
        try {
            jdbcTemplate.execute("select CORRUPT_READ()");
            assertTrue(marker.isFile());
        } finally {
            zip.delete();
            marker.delete();
        }
    }

    @Test(expected = BadSqlGrammarException.class)
    public void otherErrorsReachTheCaller() {
        jdbcTemplate.queryForList("select no_such_column from monitoragent");
    }
}
