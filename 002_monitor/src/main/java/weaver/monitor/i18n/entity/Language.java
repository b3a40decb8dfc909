/*
 * Plain holder for a language's properties, with a getter and setter per field and no logic. In
 * this document only langid and langtype are filled, by CreateLabelJsonThread.getLangs, and only
 * those two are read.
 */
package weaver.monitor.i18n.entity;

public class Language {
    private String tenantKey;
    /**
     * Numeric id that is matched against i18n_label.languageid and used as the prefix of the
     * generated JSON file name, e.g. 8 gives 8_monitor.json.
     */
    private int langid;
    /**
     * Locale tag such as "zh_CN" or "en_US"; getLangs sets it for each language, but the file
     * generation reads only the id.
     */
    private String langtype;
    private int isdefault;
    private String langdescCn;
    private String langdesc;
    private long labelid;
    private long userid;
    private int orders;

    public long getUserid() {
        return userid;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public String getTenantKey() {
        return tenantKey;
    }

    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }

    public int getLangid() {
        return langid;
    }

    public void setLangid(int langid) {
        this.langid = langid;
    }

    public String getLangtype() {
        return langtype;
    }

    public void setLangtype(String langtype) {
        this.langtype = langtype;
    }

    public int getIsdefault() {
        return isdefault;
    }

    public void setIsdefault(int isdefault) {
        this.isdefault = isdefault;
    }

    public String getLangdescCn() {
        return langdescCn;
    }

    public void setLangdescCn(String LangdescCn) {
        this.langdescCn = LangdescCn;
    }

    public String getLangdesc() {
        return langdesc;
    }

    public void setLangdesc(String langdesc) {
        this.langdesc = langdesc;
    }

    public long getLabelid() {
        return labelid;
    }

    public void setLabelid(long labelid) {
        this.labelid = labelid;
    }

    public int getOrders() {
        return orders;
    }

    public void setOrders(int orders) {
        this.orders = orders;
    }
}
