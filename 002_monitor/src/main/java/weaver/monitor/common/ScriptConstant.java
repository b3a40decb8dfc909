/*
 * Holds the separator strings used when exchanging text with scripts; the private constructor
 * keeps the class from being instantiated.
 */
package weaver.monitor.common;

/******************************************
 *
 * Description: 与脚本交互 常量
 *
 *******************************************/
public class ScriptConstant {

    private ScriptConstant(){}

    /**
     * 脚本执行结果的分隔符
     */
    public static String SCRIPT_RESULT_SEPARATOR = "###[emonitor]###";
    //脚本配置文件分隔符
    public static String MIGRATION_CONF_SEPARATOR = "#######";
}
