/*
 * A Druid filter that times each executeUpdate call. When SQL logging is on, it writes the SQL
 * text to the monitor SQL logger at a level matching the statement kind. The statement runs
 * through the chain first, and any error while building or writing the log is caught and logged as
 * SqlLogError. As a result the caller always gets the real update count. The kind is found by
 * parsing the SQL with Druid's parser, using the database type derived from the pool's URL and
 * driver class.
 */
package weaver.monitor.rule.common.druid;

import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.proxy.jdbc.StatementProxy;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.util.JdbcUtils;

import java.sql.SQLException;
import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;

public class SqlLogFilter extends FilterAdapter{

    /**
     * Only the pool's URL and driver class are read, to choose the SQL dialect for parsing.
     */
    private DruidDataSource dataSource;

    private static final Logger LOGGER = Logger.getLogger(LoggerType.MONITOR_SQL_LOGGER);

    public SqlLogFilter(DruidDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        // Measures wall-clock milliseconds around the chain call only, so parsing and logging are
        // not counted.
        long start = System.currentTimeMillis();
        // An SQLException from the statement propagates here, before any logging happens.
        int updateCount = super.statement_executeUpdate(chain, statement, sql);
        long runtime = System.currentTimeMillis()-start;
        try{
            if (SqlLogConst.isStart()){
                // The SQL text is passed separately as the argument for {}, so only the
                // surrounding pattern is built up below.
                String log = "Sql:{}";
                if (SqlLogConst.traceStatus()){
                    log = log + " ,StackTrace:\n"+getStackTrace();
                }
                // The prefixes are added in reverse, so the final text reads Time, Count, Sql, for
                // example "Time:12ms ,Count:3 ,Sql:{}", with any trace after the SQL.
                if (SqlLogConst.updateCountStatus()){
                    log = "Count:"+updateCount+" ," + log;
                }
                if (SqlLogConst.runtimeStatus()){
                    log = "Time:" +runtime + "ms ," + log;
                }
                // The first branch whose kind matches and whose switch is on wins. Each test
                // parses the SQL again, so a DELETE with delete logging off is parsed up to six
                // times and then logged nowhere. Other kinds, such as SELECT, are never logged.
                if (isDeleteStatement(sql) && SqlLogConst.deleteStatus()) {
                    // Print log
                    LOGGER.log(SqlLogConst.LOG_DELETE,log,sql);
                } else if (isInsertStatement(sql) && SqlLogConst.insertStatus()) {
                    LOGGER.log(SqlLogConst.LOG_INSERT,log,sql);
                } else if (isUpdateStatement(sql) && SqlLogConst.updateStatus()) {
                    LOGGER.log(SqlLogConst.LOG_UPDATE,log,sql);
                } else if (isDropStatement(sql) && SqlLogConst.dropStatus()) {
                    LOGGER.log(SqlLogConst.LOG_DROP,log,sql);
                } else if (isCreateStatement(sql) && SqlLogConst.createStatus()) {
                    LOGGER.log(SqlLogConst.LOG_CREATE,log,sql);
                } else if (isAlterStatement(sql) && SqlLogConst.alterStatus()) {
                    LOGGER.log(SqlLogConst.LOG_ALTER,log,sql);
                }
            }
        }catch (Throwable e){
            // Catching Throwable here also covers parser errors from SQLUtils, so a statement that
            // cannot be parsed still returns its count.
            LOGGER.error("SqlLogError",e);
        }
        return updateCount;
    }

    private boolean isDeleteStatement(String sql) {
        // Only the first parsed statement decides, so "DELETE ...; INSERT ..." counts as a delete.
        // Input that parses to no statements gives false.
        List<SQLStatement> statements = SQLUtils.parseStatements(sql,
                JdbcUtils.getDbType(dataSource.getUrl(), dataSource.getDriverClassName()));
        if (!statements.isEmpty()) {
            SQLStatement statement = statements.get(0);
            // Check if it is a delete statement
            return statement instanceof SQLDeleteStatement;
        }
        return false;
    }

    private boolean isInsertStatement(String sql) {
        // Follows the same first-statement rule as isDeleteStatement.
        List<SQLStatement> statements = SQLUtils.parseStatements(sql,
                JdbcUtils.getDbType(dataSource.getUrl(), dataSource.getDriverClassName()));
        if (!statements.isEmpty()) {
            SQLStatement statement = statements.get(0);
            // Check if it is an insert statement
            return statement instanceof SQLInsertStatement;
        }
        return false;
    }

    private boolean isUpdateStatement(String sql) {
        // Follows the same first-statement rule as isDeleteStatement.
        List<SQLStatement> statements = SQLUtils.parseStatements(sql,
                JdbcUtils.getDbType(dataSource.getUrl(), dataSource.getDriverClassName()));
        if (!statements.isEmpty()) {
            SQLStatement statement = statements.get(0);
            // Check if it is an update statement
            return statement instanceof SQLUpdateStatement;
        }
        return false;
    }

    private boolean isDropStatement(String sql) {
        // Follows the same first-statement rule as isDeleteStatement.
        List<SQLStatement> statements = SQLUtils.parseStatements(sql,
                JdbcUtils.getDbType(dataSource.getUrl(), dataSource.getDriverClassName()));
        if (!statements.isEmpty()) {
            SQLStatement statement = statements.get(0);
            // Check if it is a drop statement
            return statement instanceof SQLDropStatement;
        }
        return false;
    }

    private boolean isCreateStatement(String sql) {
        // Follows the same first-statement rule as isDeleteStatement.
        List<SQLStatement> statements = SQLUtils.parseStatements(sql,
                JdbcUtils.getDbType(dataSource.getUrl(), dataSource.getDriverClassName()));
        if (!statements.isEmpty()) {
            SQLStatement statement = statements.get(0);
            // Check if it is a create statement
            return statement instanceof SQLCreateStatement;
        }
        return false;
    }

    private boolean isAlterStatement(String sql) {
        // Follows the same first-statement rule as isDeleteStatement.
        List<SQLStatement> statements = SQLUtils.parseStatements(sql,
                JdbcUtils.getDbType(dataSource.getUrl(), dataSource.getDriverClassName()));
        if (!statements.isEmpty()) {
            SQLStatement statement = statements.get(0);
            // Check if it is an alter statement
            return statement instanceof SQLAlterStatement;
        }
        return false;
    }

    /**
     * Lists the current thread's frames one per line, innermost first, so the first lines are this
     * filter and the Druid chain rather than the calling code.
     */
    private String getStackTrace() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            sb.append(stackTraceElement.toString()).append("\n");
        }
        return sb.toString();
    }
}
