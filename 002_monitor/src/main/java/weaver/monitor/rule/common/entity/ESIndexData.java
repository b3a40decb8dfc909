/*
 * Holds one index sample for a node, keyed by ID, IP and NODE_ID, with refresh and merge totals
 * and the time taken for each, stamped by CREATETIME. Every value is a String with plain
 * accessors, and the class has no equality or table mapping of its own.
 */
package weaver.monitor.rule.common.entity;

public class ESIndexData {
      /**
       * The upper-case field names are used as they stand and the accessor names repeat them. A
       * rename must change the field, getter and setter together.
       */
      private String ID;
      private String IP;
      private String NODE_ID;
      //刷新总数
      private String REFRESH_TOTAL;
      //刷新总时间
      private String REFRESH_TOTAL_INTIME;
      //Index Merge 总个数，即生成多少个 lucene 的 Segments
      private String MERGE_TOTAL;
      //Index Merge 的总时间
      private String MERGE_TOTAL_INTIME;
      /**
       * Stored as text, not a date type, so ordering or comparing samples by it needs parsing.
       */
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

    public String getNODE_ID() {
        return NODE_ID;
    }

    public void setNODE_ID(String NODE_ID) {
        this.NODE_ID = NODE_ID;
    }

    public String getREFRESH_TOTAL() {
        return REFRESH_TOTAL;
    }

    public void setREFRESH_TOTAL(String REFRESH_TOTAL) {
        this.REFRESH_TOTAL = REFRESH_TOTAL;
    }

    public String getREFRESH_TOTAL_INTIME() {
        return REFRESH_TOTAL_INTIME;
    }

    public void setREFRESH_TOTAL_INTIME(String REFRESH_TOTAL_INTIME) {
        this.REFRESH_TOTAL_INTIME = REFRESH_TOTAL_INTIME;
    }

    public String getMERGE_TOTAL() {
        return MERGE_TOTAL;
    }

    public void setMERGE_TOTAL(String MERGE_TOTAL) {
        this.MERGE_TOTAL = MERGE_TOTAL;
    }

    public String getMERGE_TOTAL_INTIME() {
        return MERGE_TOTAL_INTIME;
    }

    public void setMERGE_TOTAL_INTIME(String MERGE_TOTAL_INTIME) {
        this.MERGE_TOTAL_INTIME = MERGE_TOTAL_INTIME;
    }

    public String getCREATETIME() {
        return CREATETIME;
    }

    public void setCREATETIME(String CREATETIME) {
        this.CREATETIME = CREATETIME;
    }
}
