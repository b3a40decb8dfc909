package weaver.monitor.common;

/**
 * 
 * @Description: 中间件类型。midType 字符串即 app.properties 中 midType、ServicesMidType、robotMidType、
 * migrationTarget 的取值（小写）。
 */
public enum MidType {

    TOMCAT("tomcat"),

    /** 无中间件（jar 方式），允许没有中间件路径 */
    FWCN("fwcn"),

    /** 金蝶 Apusic AAS V10 */
    APUSIC("apusic"),

    APUSICCloud("apusiccloud"),

    /** 金蝶 Apusic AAS V9 */
    AAS("aas"),

    TONGWEB("tongweb"),

    TONGWEBCloud("tongwebcloud"),

    TONGWEB8("tongweb8"),

    TONGWEB8Cloud("tongweb8cloud"),

    BES("bes"),

    BES955("bes955"),

    BES955Cloud("bes955cloud"),

    InforSuiteV10("inforsuitev10"),

    InforSuiteV10Cloud("inforsuitev10cloud"),

    PAS("pas"),

    TAS("tas");

    MidType(String midType) {
        this.midType = midType;
    }

    private final String midType;

    public String getMidType() {
        return midType;
    }

    /**
     * Exact match on the type string; null when nothing matches.
     */
    public static MidType getMidTypeenum(String midType) {
        for (MidType type : values()) {
            if (type.midType.equals(midType)) {
                return type;
            }
        }
        return null;
    }
}
