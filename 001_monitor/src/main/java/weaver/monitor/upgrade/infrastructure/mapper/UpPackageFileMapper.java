/*
 * Reads and writes the upgrade package rows through the JdbcTemplate taken from the Spring
 * context, and turns each row into an UpPackageFile with the shared rowMapper. Writes stamp
 * update_time with the current time string, and the list queries sort by update_time descending,
 * so the first row of a result is the one touched last. insertOrUpdateInEm uses pg_code as the
 * key: it counts the rows with that code and updates them if there are any, and otherwise inserts
 * a new row. Each write method returns true when at least one row changed.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * The upgrade packages in the monitor's database (UP_PACKAGEFILE).
 */
public class UpPackageFileMapper {

    /**
     * Every statement is built by joining strings around this name, so changing this static field
     * changes the table for all queries of every instance.
     */
    public static String tableName = "UP_PACKAGEFILE";

    /**
     * The bean is looked up once, when the mapper is constructed, and each `new` mapper fetches it
     * again.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Column-to-field mapping shared by every select. Under JDBC, getInt and getLong give 0 for a
     * SQL NULL, so an unset pg_type, pg_size or pg_status reads as 0. The two times stay as the
     * strings that were stored.
     */
    private final RowMapper<UpPackageFile> rowMapper = (rs, i) -> {
        UpPackageFile p = new UpPackageFile();
        p.setPgCode(rs.getString("pg_code"));
        p.setPgFileName(rs.getString("pg_file_name"));
        p.setPgType(rs.getInt("pg_type"));
        p.setSysVersion(rs.getString("sys_version"));
        p.setCheckCode(rs.getString("check_code"));
        p.setPgFullPath(rs.getString("pg_full_path"));
        p.setDecryptPgFullPath(rs.getString("decrypt_pg_full_path"));
        p.setPgSize(rs.getLong("pg_size"));
        p.setPgStatus(rs.getInt("pg_status"));
        p.setCreateTime(rs.getString("create_time"));
        p.setUpdateTime(rs.getString("update_time"));
        return p;
    };

    /**
     * Inserts the package, or updates the row of its pgCode.
     */
    public synchronized Boolean insertOrUpdateInEm(UpPackageFile p) {
        // The insert uses this one value for both create_time and update_time, so a new row has
        // equal times.
        String now = Util.getCurrentTimeString();
        // A count query always returns one row. The null check only guards the unboxing.
        Integer count = jdbcTemplate.queryForObject("select count(1) from " + tableName + " where pg_code=?", Integer.class, p.getPgCode());
        if (count != null && count > 0) {
            // Every column except create_time is rewritten, so an existing row keeps the creation
            // time of its first insert.
            return jdbcTemplate.update("update " + tableName + " set pg_file_name=?,pg_type=?,sys_version=?,check_code=?,pg_full_path=?,"
                            + "decrypt_pg_full_path=?,pg_size=?,pg_status=?,update_time=? where pg_code=?",
                    p.getPgFileName(), p.getPgType(), p.getSysVersion(), p.getCheckCode(), p.getPgFullPath(),
                    p.getDecryptPgFullPath(), p.getPgSize(), p.getPgStatus(), now, p.getPgCode()) > 0;
        }
        return jdbcTemplate.update("insert into " + tableName + "(pg_code,pg_file_name,pg_type,sys_version,check_code,pg_full_path,"
                        + "decrypt_pg_full_path,pg_size,pg_status,create_time,update_time) values(?,?,?,?,?,?,?,?,?,?,?)",
                p.getPgCode(), p.getPgFileName(), p.getPgType(), p.getSysVersion(), p.getCheckCode(), p.getPgFullPath(),
                p.getDecryptPgFullPath(), p.getPgSize(), p.getPgStatus(), now, now) > 0;
    }

    /**
     * Returns the first row with the code, or null when there is none.
     */
    public UpPackageFile getByPgCodeInEm(String pgCode) {
        List<UpPackageFile> list = jdbcTemplate.query("select * from " + tableName + " where pg_code=?", rowMapper, pgCode);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Several rows can share a file name under different pg_codes. The descending sort makes the
     * result the one written or refreshed last.
     */
    public UpPackageFile getLatestPackageInEm(String pgFileName) {
        List<UpPackageFile> list = jdbcTemplate.query("select * from " + tableName + " where pg_file_name=? order by update_time desc",
                rowMapper, pgFileName);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A null status lists the packages of every status. Otherwise the rows are filtered by the
     * enum's numeric code.
     */
    public List<UpPackageFile> getAllPackagesInEm(UpPackageFile.PackageStatusEnum pgStatus) {
        if (pgStatus == null) {
            return jdbcTemplate.query("select * from " + tableName + " order by update_time desc", rowMapper);
        }
        return jdbcTemplate.query("select * from " + tableName + " where pg_status=? order by update_time desc", rowMapper, pgStatus.getCode());
    }

    /**
     * Also refreshes update_time, so a package whose status changes moves to the front of the
     * sorted lists.
     */
    public Boolean changePacakgeStatusInEm(int pgStatus, String pgCode) {
        return jdbcTemplate.update("update " + tableName + " set pg_status=?,update_time=? where pg_code=?",
                pgStatus, Util.getCurrentTimeString(), pgCode) > 0;
    }

    /**
     * Deletes every row with that file name, whatever its pg_code.
     */
    public Boolean deletePackageByPgFileName(String pgFileName) {
        return jdbcTemplate.update("delete from " + tableName + " where pg_file_name=?", pgFileName) > 0;
    }

    /**
     * Only touches update_time, which moves the package to the front of the lists without changing
     * any other field.
     */
    public Boolean refreshUpdateTime(String pgCode) {
        return jdbcTemplate.update("update " + tableName + " set update_time=? where pg_code=?", Util.getCurrentTimeString(), pgCode) > 0;
    }

    /**
     * Unlike the other updates, this leaves update_time as it is, so the package's place in the
     * sorted lists does not change.
     */
    public Boolean updatePgTypeByPgCode(String pgCode, int pgType) {
        return jdbcTemplate.update("update " + tableName + " set pg_type=? where pg_code=?", pgType, pgCode) > 0;
    }
}
