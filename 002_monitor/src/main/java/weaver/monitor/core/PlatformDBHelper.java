/*
 * Detects the platform database from the JDBC driver configured in the web application's Spring
 * datasource file. It exposes two values: the type the driver itself names and the dialect that
 * generated SQL should follow. A static initializer sets both once, when the class is first used.
 * The auto-increment helpers read the dialect and, only when it is ORACLE, build a sequence and a
 * before-insert trigger that fill a table's key column, either appending the SQL to a list or
 * running it through a JdbcTemplate.
 */
package weaver.monitor.core;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.xml.sax.SAXException;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;

public class PlatformDBHelper {
    /**
     * Dialect for generated SQL; a DM driver is mapped to ORACLE here.
     */
    private static Enum dbType;

    /**
     * Type named by the driver itself, before the mapping to a dialect.
     */
    private static Enum origindbType;

    public static Enum getDbType() {
        return dbType;
    }

    public static Enum getOrigindbType() {
        return origindbType;
    }

    static {
        // Stays empty if the file cannot be parsed or has no dataSource bean, and an empty name
        // later selects MYSQL.
        String driverClassName = "";

        try {
            SAXReader reader = new SAXReader();
            // 不解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Reads <web app root>/WEB-INF/classes/spring/core-datasource.xml.
            Document read = reader
                    .read(RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF" + File.separator + "classes" + File.separator
                            + "spring" + File.separator + "core-datasource.xml");
            Element rootElement = read.getRootElement();
            List<Element> beans = rootElement.elements("bean");
            // Only the first bean with id dataSource is read; within it a later driverClassName
            // property replaces an earlier one.
            for (Element bean : beans) {
                if (StringUtils.equals(bean.attributeValue("id"), "dataSource")) {
                    List<Element> propertys = bean.elements("property");
                    for (Element property : propertys) {
                        if (StringUtils.equals(property.attributeValue("name"), "driverClassName")) {
                            driverClassName = property.attributeValue("value");
                        }
                    }
                    break;
                }

            }
        } catch (DocumentException | SAXException e) {
            // A parse failure is only printed, and class loading continues with the MySQL default.
            e.printStackTrace();
        }

        // The checks run in this order and the first substring match wins, so a driver name
        // containing "dm" anywhere selects DM; "org.postgresql.Driver" gives POSTGRESQL and PG.
        if (driverClassName.contains("dm")) {
            PlatformDBHelper.origindbType = PlatformDBType.DM;
            PlatformDBHelper.dbType = PlatformDBType.ORACLE;

        } else if (driverClassName.contains("postgresql")) {

            PlatformDBHelper.origindbType = PlatformDBType.POSTGRESQL;
            PlatformDBHelper.dbType = PlatformDBType.PG;
        } else if (driverClassName.contains("h2")) {

            PlatformDBHelper.origindbType = PlatformDBType.H2;
            PlatformDBHelper.dbType = PlatformDBType.H2;
        } else {
            PlatformDBHelper.origindbType = PlatformDBType.MYSQL;
            PlatformDBHelper.dbType = PlatformDBType.MYSQL;
        }
    }




    /**
     * Appends the statements to initSqls instead of running them, and only when dbType is ORACLE.
     * For tableName "Mon_Log" and fieldname "id" it adds sequence mon_log_seq starting at 2 and
     * trigger "MON_LOG_INSERT_ITEM" on "MON_LOG", which sets :new.ID from that sequence.
     */
    public static  void dbAdaptationActuatorFor_auto_increment(String tableName, String fieldname, List<String> initSqls){
        if(dbType== PlatformDBType.ORACLE){
            // 准备序列
            String sql = "create sequence "+tableName.toLowerCase()+"_seq start with 2 increment by 1 MAXVALUE 9223372036854775807 MINVALUE 1 CACHE 20;";
            initSqls.add(sql);
            String trigger = "create  or replace trigger \""+tableName.toUpperCase()+"_INSERT_ITEM\"\n" +
                    "before INSERT \n" +
                    "on \""+tableName.toUpperCase()+"\"\n" +
                    "referencing OLD ROW AS \"OLD\" NEW ROW AS \"NEW\"\n" +
                    "for each row\n" +
                    "begin\n" +
                    "select "+tableName.toLowerCase()+"_seq.nextval\n" +
                    "into :new."+fieldname.toUpperCase()+"\n" +
                    "from dual;\n" +
                    "end;";
            initSqls.add(trigger);
        }else if(dbType==PlatformDBType.PG){
        }
    }

    /**
     * Runs the same two statements directly; unlike the list variant, the trigger uses fieldname
     * exactly as given rather than upper-cased.
     */
    public static  void dbAdaptationActuatorFor_auto_increment(String tableName, String fieldname, JdbcTemplate jdbcTemplate){
        if(dbType== PlatformDBType.ORACLE){
            // 准备序列
                System.out.println("为"+tableName+"创建序列和触发器");
                String sql = "create sequence "+tableName.toLowerCase()+"_seq start with 2 increment by 1 MAXVALUE 9223372036854775807 MINVALUE 1 CACHE 20;";
                // A failure to create the sequence, for example because it already exists, is
                // logged and the trigger is still created. A failure to create the trigger reaches
                // the caller.
                try{
                    jdbcTemplate.execute(sql);
                }catch (RuntimeException e){
                    e.printStackTrace();
                }
                String trigger = "create  or replace trigger \""+tableName.toUpperCase()+"_INSERT_ITEM\"\n" +
                        "before INSERT \n" +
                        "on \""+tableName.toUpperCase()+"\"\n" +
                        "referencing OLD ROW AS \"OLD\" NEW ROW AS \"NEW\"\n" +
                        "for each row\n" +
                        "begin\n" +
                        "select "+tableName.toLowerCase()+"_seq.nextval\n" +
                        "into :new."+fieldname+"\n" +
                        "from dual;\n" +
                        "end;";
                jdbcTemplate.execute(trigger);
        }else if(dbType==PlatformDBType.PG){
        }
    }

}
