/*
 * Reads three on/off switches for AI-assisted fault location on warnings from SystemSetting. Each
 * switch is on only when its property equals the string "1", so any other value, such as "true",
 * counts as off.
 */
package weaver.monitor.rule.common.warn.content;

import weaver.monitor.common.SystemSetting;

/**
 * 告警配置
 */
public class WarnAIContent {

    private static final String CONFIG_ENABLE_KEY = "ai.warn";

    private static final String CONFIG_ENABLE_DOWNLOG_KEY = "ai.warn.downlog";
    private static final String CONFIG_ENABLE_DOWNLOG_GEN_KEY = "ai.warn.downlog.gen";

    /**
     * AI协助定位是否开启
     * @return
     */
    public static boolean isEnable(){
        return SystemSetting.getProperty(CONFIG_ENABLE_KEY,"0").equals("1");
    }

    /**
     * AI协助定位基于日志查询是否开启
     * @return
     */
    public static boolean isEnableForDownlog(){
        // Unlike the other two switches, this one defaults to "1", so it stays on unless the
        // property is set to something else.
        return SystemSetting.getProperty(CONFIG_ENABLE_DOWNLOG_KEY,"1").equals("1");
    }

    /**
     * AI协助定位基于日志生成是否开启
     * @return
     */
    public static boolean isEnableForDownlogGen(){
        return SystemSetting.getProperty(CONFIG_ENABLE_DOWNLOG_GEN_KEY,"0").equals("1");
    }

}
