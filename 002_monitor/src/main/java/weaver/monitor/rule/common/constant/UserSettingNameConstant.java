package weaver.monitor.rule.common.constant;

/**
 * User setting names, with one entry for the dashboard's main data source.
 */
public enum  UserSettingNameConstant {

    /**
     * 变量，仪表盘主数据源
     */
    DASHBOARD_ACTIVE_MODEL("DASHBOARD_ACTIVE_MODEL");


    UserSettingNameConstant(String settingName){
    }
}
