/*
 * Reads one MySQL server variable from each configured server and groups the values by server
 * name. Both public methods pass a variable name and the MysqlDataDTO setter that stores it to
 * readVariable. readVariable loads the server list through the Spring JdbcTemplate, opens a
 * connection to each server with MysqlUtil, runs SHOW VARIABLES, and wraps the values in one
 * MysqlDataWaring per server. A failed query is logged and that server is dropped as well, so the
 * result can be shorter than the settings or empty.
 */
package weaver.monitor.rule.common.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MysqlDataDTO;
import weaver.monitor.bean.MysqlDataWaring;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads MySQL variables of every server in mysqlseting; a server that can not be reached is left out.
 */
public class Monitoe_Mysql {

    private static final Logger logger = Logger.getLogger(Monitoe_Mysql.class);

    /**
     * The value of log_bin for each server, stored through setLogBin.
     */
    public static List<MysqlDataWaring> getMysqlBinLogWaring() {
        return readVariable("log_bin", MysqlDataDTO::setLogBin);
    }

    /**
     * The value of binlog_format for each server, stored through setBinLggFormat.
     */
    public static List<MysqlDataWaring> getMysqlBinLogformatWaring() {
        return readVariable("binlog_format", MysqlDataDTO::setBinLggFormat);
    }

    private static List<MysqlDataWaring> readVariable(String variable, BiConsumer<MysqlDataDTO, String> setter) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        // The settings are queried again on every call, so rows added to mysqlSeting show up on
        // the next call.
        List<Map<String, Object>> settings = jdbcTemplate.queryForList("select url, mysqlname, name, paw from mysqlSeting");
        List<MysqlDataWaring> rs = new ArrayList<>();
        for (Map<String, Object> setting : settings) {
            String mysqlName = String.valueOf(setting.get("mysqlname"));
            Connection conn = MysqlUtil.getInstance().getConnection(String.valueOf(setting.get("url")),
                    String.valueOf(setting.get("name")), String.valueOf(setting.get("paw")));
            if (conn == null) {
                continue;
            }
            // The variable is bound as a parameter, not concatenated into the SQL.
            try (PreparedStatement ps = conn.prepareStatement("SHOW VARIABLES LIKE ?")) {
                ps.setString(1, variable);
                List<MysqlDataDTO> data = new ArrayList<>();
                try (ResultSet r = ps.executeQuery()) {
                    while (r.next()) {
                        MysqlDataDTO dto = new MysqlDataDTO();
                        // Only the Value column is kept; for log_bin a row whose Value is ON
                        // leaves a DTO with logBin "ON".
                        setter.accept(dto, r.getString("Value"));
                        data.add(dto);
                    }
                }
                // A server whose query returns no rows still gets an entry, with an empty data
                // list.
                rs.add(MysqlDataWaring.builder().mysqlName(mysqlName).mysqlData(data).build());
            } catch (Exception e) {
                logger.error("读取mysql变量{}失败：{}", variable, e.getMessage());
            } finally {
                // Runs on success and on error; conn is non-null here because a null connection
                // skipped the loop body.
                MysqlUtil.getInstance().closeConn(conn);
            }
        }
        return rs;
    }
}
