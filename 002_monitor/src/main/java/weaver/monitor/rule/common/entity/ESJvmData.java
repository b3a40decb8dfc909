/*
 * Holds one JVM sample for a host identified by ID and IP: young and old GC counts, their counts
 * within an interval, heap usage and CREATETIME. Each value is a String set and read through plain
 * accessors, with no equality, hashing or table mapping.
 */
package weaver.monitor.rule.common.entity;

public class ESJvmData {
    private String ID;
    /**
     * Unlike ESIndexData, this sample carries no NODE_ID, only IP.
     */
    private String IP;
    //Young GC 的次数
    private String GC_YONG_COUNT;
    //Young GC 间隔中的次数
    private String GC_YONG_COUNT_INTIME;
    //Old GC 的次数
    private String GC_OLD_COUNT;
    //Old GC 间隔中的次数
    private String GC_OLD_COUNT_INTIME;
    //当前 Heap 使用百分比
    private String HEAD_USER_PERCENT;
    private String CREATETIME;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    /**
     * The getter keeps the field's spelling, so callers must use getGC_YONG_COUNT exactly as
     * written.
     */
    public String getGC_YONG_COUNT() {
        return GC_YONG_COUNT;
    }

    public void setGC_YONG_COUNT(String GC_YONG_COUNT) {
        this.GC_YONG_COUNT = GC_YONG_COUNT;
    }

    public String getGC_YONG_COUNT_INTIME() {
        return GC_YONG_COUNT_INTIME;
    }

    public void setGC_YONG_COUNT_INTIME(String GC_YONG_COUNT_INTIME) {
        this.GC_YONG_COUNT_INTIME = GC_YONG_COUNT_INTIME;
    }

    public String getGC_OLD_COUNT() {
        return GC_OLD_COUNT;
    }

    public void setGC_OLD_COUNT(String GC_OLD_COUNT) {
        this.GC_OLD_COUNT = GC_OLD_COUNT;
    }

    public String getGC_OLD_COUNT_INTIME() {
        return GC_OLD_COUNT_INTIME;
    }

    public void setGC_OLD_COUNT_INTIME(String GC_OLD_COUNT_INTIME) {
        this.GC_OLD_COUNT_INTIME = GC_OLD_COUNT_INTIME;
    }

    /**
     * Returns the percentage as stored text. A threshold check must parse it and handle null or
     * non-numeric values.
     */
    public String getHEAD_USER_PERCENT() {
        return HEAD_USER_PERCENT;
    }

    public void setHEAD_USER_PERCENT(String HEAD_USER_PERCENT) {
        this.HEAD_USER_PERCENT = HEAD_USER_PERCENT;
    }

    public String getCREATETIME() {
        return CREATETIME;
    }

    public void setCREATETIME(String CREATETIME) {
        this.CREATETIME = CREATETIME;
    }
}
