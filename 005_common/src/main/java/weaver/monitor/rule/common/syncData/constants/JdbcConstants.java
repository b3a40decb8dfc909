package weaver.monitor.rule.common.syncData.constants;

import weaver.monitor.rule.common.syncData.entity.DbType;

/**
 * The database kinds the sync utilities branch on.
 */
public interface JdbcConstants {
    DbType MYSQL = DbType.mysql;
    DbType ORACLE = DbType.oracle;
    DbType SQL_SERVER = DbType.sqlserver;
    DbType DM = DbType.dm;
    DbType OSCAR = DbType.oscar;
    DbType POSTGRESQL = DbType.postgresql;
}
