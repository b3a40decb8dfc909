/*
 * Walks a service's directory, hashes each regular file that WhiteListUtil does not exclude, and
 * compares the hash with the FILE_MONITOR_DETAIL row that FileMonitorDetailMapper finds for that
 * path. New, changed and vanished files each add a watch_file_change row, except on a service's
 * first scan, which only stores rows. Stored ids not matched by any file are treated as gone, and
 * updateCompareFlag runs once after all rows are written.
 */
package weaver.monitor.rule.common.ui.fileMonitor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.fileMonitor.entity.FileMonitorDetail;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.FileMonitorDetailMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * The file monitor: scans a service's directory, keeps each file's MD5 in FILE_MONITOR_DETAIL and
 * records what changed since the last scan in watch_file_change (type "3" new, "1" changed, "2"
 * gone), which FileMonitorDetailMapper.acquireChangeFileMsgByRuntime reads.
 */
public class FileMonitorUtil {

    /**
     * True when the current schema holds a table of that name, matched without regard to case; a
     * null count is taken as absent.
     */
    public static boolean checkTableExists(String tableName) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Integer count = jdbcTemplate.queryForObject(
                "select count(*) from information_schema.tables where lower(table_name)=lower(?) and table_schema = schema()", Integer.class, tableName);
        return count != null && count > 0;
    }

    /**
     * Scans dir (all files below it) for the service. The first scan of a service only records the
     * files; later scans mark new, changed and gone files. Answers how many changes were found.
     */
    public static int scan(String serverId, String serverName, File dir) throws IOException {
        FileMonitorDetailMapper mapper = new FileMonitorDetailMapper();
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        // When checkScannedInitOrNot answers false, this is a first scan: new files get status "0"
        // and no change row, so the first pass builds a baseline instead of reporting every file
        // as new.
        boolean first = !mapper.checkScannedInitOrNot(serverId);
        // Ids of the service's stored rows; each one matched by a file below is removed, so the
        // rows left are those whose file was not found. A stored path that is now white-listed is
        // skipped before removal, so it also counts as not found.
        Set<String> unseen = mapper.acqureiIdSet(serverId);
        Date now = new Date();
        int changes = 0;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            String filePath = file.toAbsolutePath().toString();
            if (WhiteListUtil.whiteListFilter(serverName, filePath)) {
                continue;
            }
            String md5 = md5(file);
            FileMonitorDetail old = mapper.queryDetailByFilePathAndServerId(serverId, filePath);
            if (old == null) {
                FileMonitorDetail detail = new FileMonitorDetail();
                detail.setServerId(serverId);
                detail.setServerName(serverName);
                detail.setMd5(md5);
                detail.setStatus(first ? "0" : "1");
                detail.setFileName(file.getFileName().toString());
                detail.setFilePath(filePath);
                detail.setCompareFlag("0");
                detail.setCheckData(now);
                detail.setBakField1("0");
                mapper.insertData(detail);
                if (!first) {
                    recordChange(jdbcTemplate, serverId, serverName, filePath, "3", now);
                    changes++;
                }
                continue;
            }
            unseen.remove(old.getId());
            if (md5.equals(old.getMd5())) {
                // Same hash: status and bakField1 go back to "0", which clears a gone mark so the
                // file can be reported gone again later.
                jdbcTemplate.update("update FILE_MONITOR_DETAIL set status='0', bakField1='0', checkData=? where id=?", now, old.getId());
            } else {
                jdbcTemplate.update("update FILE_MONITOR_DETAIL set md5=?, status='1', bakField1='0', checkData=? where id=?", md5, now, old.getId());
                recordChange(jdbcTemplate, serverId, serverName, filePath, "1", now);
                changes++;
            }
        }
        // a gone file is reported once: updateRecordNotFoundById marks its row (bakField1 '1'), seeing the file again clears the mark
        for (String id : unseen) {
            // The path is read before the row is marked, and only while it is not marked yet, so a
            // row marked by an earlier scan gives an empty list and no second type "2" row.
            // Example: two files gone this scan and one gone since an earlier scan add 2 to
            // changes.
            List<String> paths = jdbcTemplate.queryForList("select filePath from FILE_MONITOR_DETAIL where id=? and bakField1!='1'", String.class, id);
            mapper.updateRecordNotFoundById(id);
            for (String path : paths) {
                recordChange(jdbcTemplate, serverId, serverName, path, "2", now);
                changes++;
            }
        }
        mapper.updateCompareFlag(serverId);
        return changes;
    }

    private static void recordChange(JdbcTemplate jdbcTemplate, String serverId, String serverName, String filePath, String type, Date time) {
        jdbcTemplate.update("insert into watch_file_change (serverId, serverName, filePath, type, changeDate) values (?,?,?,?,?)",
                serverId, serverName, filePath, type, time);
    }

    /**
     * Reads the file in 8192-byte blocks and answers the digest as 32 lowercase hex characters;
     * every Java platform must provide MD5, so the wrapped exception is not expected.
     */
    private static String md5(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return Hex.encodeHexString(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
