/*
 * Holds one search and storage sample for a node, alongside ID, IP and NODE_ID. It carries get and
 * query totals with their times, queries in flight, document count, file-system total and free
 * bytes, segment count and CREATETIME. Every value is a String behind plain accessors, so all
 * arithmetic happens in the caller after parsing. There is no equality, hashing or table mapping
 * here.
 */
package weaver.monitor.rule.common.entity;

public class ESSearchData {
    private String ID;
    private String IP;
    /**
     * As in ESIndexData, NODE_ID ties this sample to a node alongside IP.
     */
    private String NODE_ID;
    //查询总数
    private String SEARCH_GET_TOTAL;
    //查询总耗时
    private String SEARCH_GET_TOTAL_INTIME;
    //Query 总数
    private String SEARCH_QUERY_TOTAL;
    //Query 总耗时
    private String SEARCH_QUERY_TOTAL_INTIME;
    //当前正在执行 Query 的数量
    private String SEARCH_QUERY_TOTAL_CURRENT;
    //索引的文档数
    private String SEARCH_DOCS_COUNT;

    //文件系统的总可用存储
    private String FS_TOTAL_BYTES;
    //文件系统的剩余存储
    private String FS_FREE_BYTES;
    //Segment 总数
    private String SEGMENT_COUNT;
    /**
     * Kept as text, so ordering samples by time relies on the string format.
     */
    private String CREATETIME;

    public String getSEARCH_DOCS_COUNT() {
        return SEARCH_DOCS_COUNT;
    }

    public void setSEARCH_DOCS_COUNT(String SEARCH_DOCS_COUNT) {
        this.SEARCH_DOCS_COUNT = SEARCH_DOCS_COUNT;
    }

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

    public String getNODE_ID() {
        return NODE_ID;
    }

    public void setNODE_ID(String NODE_ID) {
        this.NODE_ID = NODE_ID;
    }

    public String getSEARCH_GET_TOTAL() {
        return SEARCH_GET_TOTAL;
    }

    public void setSEARCH_GET_TOTAL(String SEARCH_GET_TOTAL) {
        this.SEARCH_GET_TOTAL = SEARCH_GET_TOTAL;
    }

    public String getSEARCH_GET_TOTAL_INTIME() {
        return SEARCH_GET_TOTAL_INTIME;
    }

    public void setSEARCH_GET_TOTAL_INTIME(String SEARCH_GET_TOTAL_INTIME) {
        this.SEARCH_GET_TOTAL_INTIME = SEARCH_GET_TOTAL_INTIME;
    }

    public String getSEARCH_QUERY_TOTAL() {
        return SEARCH_QUERY_TOTAL;
    }

    public void setSEARCH_QUERY_TOTAL(String SEARCH_QUERY_TOTAL) {
        this.SEARCH_QUERY_TOTAL = SEARCH_QUERY_TOTAL;
    }

    public String getSEARCH_QUERY_TOTAL_INTIME() {
        return SEARCH_QUERY_TOTAL_INTIME;
    }

    public void setSEARCH_QUERY_TOTAL_INTIME(String SEARCH_QUERY_TOTAL_INTIME) {
        this.SEARCH_QUERY_TOTAL_INTIME = SEARCH_QUERY_TOTAL_INTIME;
    }

    public String getSEARCH_QUERY_TOTAL_CURRENT() {
        return SEARCH_QUERY_TOTAL_CURRENT;
    }

    public void setSEARCH_QUERY_TOTAL_CURRENT(String SEARCH_QUERY_TOTAL_CURRENT) {
        this.SEARCH_QUERY_TOTAL_CURRENT = SEARCH_QUERY_TOTAL_CURRENT;
    }

    /**
     * Values above 2147483647 would make Integer.parseInt throw, so byte counts need Long or
     * BigDecimal parsing.
     */
    public String getFS_TOTAL_BYTES() {
        return FS_TOTAL_BYTES;
    }

    public void setFS_TOTAL_BYTES(String FS_TOTAL_BYTES) {
        this.FS_TOTAL_BYTES = FS_TOTAL_BYTES;
    }

    /**
     * Free bytes pair with FS_TOTAL_BYTES from the same sample. Both come in as text, and either
     * may be null if never set.
     */
    public String getFS_FREE_BYTES() {
        return FS_FREE_BYTES;
    }

    public void setFS_FREE_BYTES(String FS_FREE_BYTES) {
        this.FS_FREE_BYTES = FS_FREE_BYTES;
    }

    public String getSEGMENT_COUNT() {
        return SEGMENT_COUNT;
    }

    public void setSEGMENT_COUNT(String SEGMENT_COUNT) {
        this.SEGMENT_COUNT = SEGMENT_COUNT;
    }

    public String getCREATETIME() {
        return CREATETIME;
    }

    public void setCREATETIME(String CREATETIME) {
        this.CREATETIME = CREATETIME;
    }
}
