/*
 * Lists the warning options that support AI-assisted location, each bound to a fixed optionId
 * string; lookup by id goes through getEnumByWarnOptionId, which first consults the global
 * "ai.warn" switch in WarnAIContent.
 */
package weaver.monitor.rule.common.warn.content;

/**
 * 支持AI协助定位的optionId枚举
 */
public enum WarnOptionId {

    // 系统硬件可用率
    SYSTEM_MEM("c819b712-97f3-4f57-a4c4-9c2fc3f55fd1"),
    SYSTEM_CPU("4b20d24d-9bd9-4bdf-8e8c-d3d19cd8e90b"),
    SYSTEM_GEN_DISKSPACE("feab4add-d381-de13-8e44-17889459927b"),
    SYSTEM_DISKSPACE("3e9c9936-eb94-4f36-92ae-ea369401fd8a"),
    SYSTEM_TIME("1c2e6be1-1cd8-4dc9-a8fc-eda3e45eb530"),
    SYSTEM_LOADAVG("ce236e6e-9771-4c2a-907f-c62c5e96f434"),
    SYSTEM_PORT("ab437264-f01a-47f4-865c-c8755e00579c"),

    // 服务可用率
    APP_JVM_OOM("cdfd89c9-3d53-f3a6-d8ca-3ce8b58d0d44"),
    APP_JVM_FGC("28bd97ea-8067-46e7-8dfb-694111c1a508"),
    APP_ACCESS_STATUS("e5aa16d7-c501-41ec-adcf-9d802653187b"),
    APP_HTTP_P90("9d82601e-eb9b-4851-dd43-ceb8bc6df9e4"),
    APP_THREAD_COUNT("faa85548-6200-4438-986d-3e0d7f45085d"),
    APP_POOL("8022acdf-e57c-4f69-918a-23aba8294e39"),
    ;

    // AI协助定位的合法指标
    private String warnOptionId;

    WarnOptionId(String warnOptionId){
        this.warnOptionId = warnOptionId;
    }

    public String getWarnOptionId(){
        return warnOptionId;
    }

    /**
     * Returns null both when the "ai.warn" switch is off and when no constant's id matches, so
     * callers cannot tell the two cases apart; a null argument matches nothing and also yields
     * null.
     */
    public static WarnOptionId getEnumByWarnOptionId(String warnOptionId){
        if(!WarnAIContent.isEnable()){
            return null;
        }
        for(WarnOptionId warnOption : WarnOptionId.values()){
            if(warnOption.getWarnOptionId().equals(warnOptionId)){
                return warnOption;
            }
        }
        return null;
    }
}
