/*
 * Database kinds, each tied to a lowercase identifier; PG and POSTGRESQL are distinct constants
 * with different strings.
 */
package weaver.monitor.common;

/**
 * 
 * @Description: 平台数据库类型
 */
public enum PlatformDBType {

    MYSQL("mysql"),

    POSTGRESQL("postgresql"),

    ORACLE("oracle"),

    DM("dm"),

    PG("pg"),

    H2("h2");
    ;

    PlatformDBType(String dbType){
        this.dbType = dbType;
    }

    String dbType;

    public String getDbType() {
        return dbType;
    }
}
