package weaver.monitor.rule.common.syncData.entity;

/**
 * The kinds of database a data sync reads from or writes to.
 */
public enum DbType {
    mysql,
    oracle,
    sqlserver,
    dm,
    oscar,
    postgresql
}
