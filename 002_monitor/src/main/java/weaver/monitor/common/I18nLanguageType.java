/*
 * Fixed table of supported languages with getters only and no lookup by code.
 */
package weaver.monitor.common;

public enum I18nLanguageType {
    ZH_CN("简体中文", "简体中文","zh_CN", 7),
    EN_US("英语", "English","en_US", 8),
    ZH_TW("繁体中文", "繁體中文","zh_TW", 9),
    KO_KR("韩语", "한국어","ko_KR", 12),
    RU_RU("俄语", "русский","ru_RU", 13),
    JA_JP("日本語", "日本語","ja_JP", 15),
    TH_TH("泰语", "ไทย","th_TH", 17),
    ES_ES("西班牙语", "Español","es_ES", 18),
    DE_DE("德语", "Deutsche Sprache","de_DE", 19),
    FR_FR("法语", "Français","fr_FR", 20),
    PT_PT("葡萄牙语", "Português","pt_PT", 21),
    IN_ID("印尼语", "Bahasa indonesia","in_ID", 22),
    AR_AE("阿拉伯语", "عربي","ar_AE", 23),
    ;

    private final String identification;
    private final String language_cn;
    private final String language;
    private final int language_id;

    /**
     * Argument order is the Chinese label (stored as identification), the native label (stored as
     * language_cn), a locale code such as en_US, then a numeric id. The ids skip values, e.g. 9 is
     * followed by 12, so they cannot be used as array indexes.
     */
    I18nLanguageType(String identification, String language_cn, String language, int language_id) {
        this.identification = identification;
        this.language_cn = language_cn;
        this.language = language;
        this.language_id = language_id;
    }

	public String getIdentification() {
		return identification;
	}

	public String getLanguage_cn() {
		return language_cn;
	}

	public String getLanguage() {
		return language;
	}

	public int getLanguage_id() {
		return language_id;
	}
}
