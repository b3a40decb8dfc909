/*
 * Builds a small MariaDB database and a PostgreSQL schema on the local servers, then calls the UI
 * entry dbStructure with each connection and checks the returned map from table name to column
 * list. Setup starts each server with a shell command if the first connection fails, then keeps
 * trying for about 30 s. The columns helper reduces each column to name, type and a PRI mark, so a
 * whole table compares as one string.
 */
package weaver.monitor.rule.common.ui;

import static org.junit.Assert.assertEquals;
import static weaver.monitor.rule.common.ui.UITestSupport.call;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The structure of external databases (DataBaseParseUtil) read back through the UI entry, table by
 * table with its columns: a MariaDB database and a PostgreSQL schema made for the test (the servers
 * of this machine, started here when down).
 */
public class ExternalDbStructureTest {

    private static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/";
    private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/postgres";

    @BeforeClass
    public static void start() throws Exception {
        UITestSupport.start();
        // The socket directory is created for the mysql user before mariadbd starts in the
        // background; --oknodo keeps start-stop-daemon from failing when it already runs.
        up(MARIADB, "root", "mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld; "
                + "start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd");
        // The cluster's version is taken from the directory name under /etc/postgresql.
        up(POSTGRES, "postgres", "pg_ctlcluster --skip-systemctl-redirect $(ls /etc/postgresql) main start");
    }

    /**
     * Tries 60 times at 500 ms intervals, running the start command only after the first failure
     * and waiting for it; if the server never answers, up returns quietly and the tests fail on
     * their first query.
     */
    private static void up(String url, String user, String startCommand) throws Exception {
        for (int i = 0; i < 60; i++) {
            try (Connection ignored = DriverManager.getConnection(url, user, "")) {
                return;
            } catch (Exception down) {
                if (i == 0) {
                    new ProcessBuilder("sh", "-c", startCommand).inheritIO().start().waitFor();
                }
                Thread.sleep(500);
            }
        }
    }

    private static void run(String url, String user, String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }

    /**
     * The key marker is read from the field kye; only PRI adds a suffix, and other keys, such as
     * an index, add nothing.
     */
    private static String columns(JSONArray columns) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            JSONObject column = columns.getJSONObject(i);
            names.add(column.getString("field") + " " + column.getString("type") + ("PRI".equals(column.getString("kye")) ? " PRI" : ""));
        }
        return String.join(", ", names);
    }

    @Test
    public void aMariaDbDatabaseIsReadTableByTable() throws Exception {
        run(MARIADB, "root", "DROP DATABASE IF EXISTS struct_test", "CREATE DATABASE struct_test",
                "CREATE TABLE struct_test.t_user (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL)",
                "CREATE TABLE struct_test.t_order (id BIGINT PRIMARY KEY, user_id INT, amount DECIMAL(10,2), KEY idx_user (user_id))");
        // dbType mysql is sent with the MariaDB driver, and the url names the database itself.
        JSONObject tables = call("dbStructure", ResourceCenterAndDashboardTest.m("driver", "org.mariadb.jdbc.Driver",
                "url", MARIADB + "struct_test", "username", "root", "password", "", "datasourceName", "struct_test", "dbType", "mysql"))
                .getJSONObject("data");
        // The database is recreated each run, so exactly the two tables made here are expected.
        assertEquals(2, tables.size());
        // MariaDB reports display widths, e.g. int(11) and bigint(20), and NOT NULL leaves no
        // trace in this string.
        assertEquals("id int(11) PRI, name varchar(50)", columns(tables.getJSONArray("t_user")));
        assertEquals("id bigint(20) PRI, user_id int(11), amount decimal(10,2)", columns(tables.getJSONArray("t_order")));
        // an index column counts as nullable
        assertEquals("YES", tables.getJSONArray("t_order").getJSONObject(1).getString("isNull"));
    }

    @Test
    public void aPostgreSqlSchemaIsReadTableByTable() throws Exception {
        run(POSTGRES, "postgres", "DROP SCHEMA IF EXISTS struct_test CASCADE", "CREATE SCHEMA struct_test",
                "CREATE TABLE struct_test.t_user (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL)",
                "CREATE TABLE struct_test.t_item (code TEXT, price NUMERIC(8,2), item_no BIGINT PRIMARY KEY)");
        // The url names the postgres database, and only datasourceName carries struct_test.
        JSONObject tables = call("dbStructure", ResourceCenterAndDashboardTest.m("driver", "org.postgresql.Driver",
                "url", POSTGRES, "username", "postgres", "password", "", "datasourceName", "struct_test", "dbType", "postgresql"))
                .getJSONObject("data");
        assertEquals(2, tables.size());
        // PostgreSQL types come back without length or precision, VARCHAR(50) as character varying
        // and NUMERIC(8,2) as numeric; columns keep table order, so the key column stays last.
        assertEquals("id integer PRI, name character varying", columns(tables.getJSONArray("t_user")));
        assertEquals("code text, price numeric, item_no bigint PRI", columns(tables.getJSONArray("t_item")));
    }
}
