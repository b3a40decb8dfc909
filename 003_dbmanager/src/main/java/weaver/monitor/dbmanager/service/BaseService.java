/*
 * Shared table creation: runs the CREATE statements read from the platform's schema script, in
 * script order, on the subclass's connection.
 */
package weaver.monitor.dbmanager.service;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * <pre>
 * 各数据库服务共用的部分：按运维平台的建表脚本建表（走本服务的连接：外部数据源或内置的静态连接）。
 *
 * </pre>
 *
 */
public abstract class BaseService {

    /** the service's connection: its external data source, else the built-in static one */
    protected abstract JdbcTemplate jdbc();

    public boolean initDatabase() throws Exception {
        ConsoleOutput.println(AnsiUtil.info("正在初始化数据库表..."));
        JdbcTemplate jdbcTemplate = jdbc();
        // A failing statement throws out of the loop, so the statements before it have already run
        // and the later ones are skipped.
        for (String statement : EmonitorBaseDbHelper.readCreateStatements(Config.getInstance().getEmonitorSchemaPath())) {
            jdbcTemplate.execute(statement);
        }
        ConsoleOutput.println(AnsiUtil.success("数据库表初始化完成"));
        return true;
    }
}
