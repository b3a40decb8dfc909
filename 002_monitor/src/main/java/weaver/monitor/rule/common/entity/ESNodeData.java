/*
 * Holds one cluster-status sample taken from a node: identifiers, cluster name and status, three
 * shard counts, and a creation time. All nine fields are Strings behind plain getters and setters.
 * Nothing is computed, validated or compared in this class.
 */
package weaver.monitor.rule.common.entity;

public class ESNodeData {
    private String ID;
    private String IP;
    private String NODE_ID;
    private String CLUSTER_NAME;
    /**
     * STATUS is free text. Any check against specific status values happens outside this class and
     * must match its exact spelling and case.
     */
    private String STATUS;
    /**
     * Shard counts arrive as text, so a comparison such as unassigned above zero needs parsing
     * first. A null or empty value would make Integer.parseInt throw.
     */
    private String ACTIVE_SHARDS;
    private String ACTIVE_PRIMARY_SHARDS;
    private String UNASSIGNED_SHARDS;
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

    public String getCLUSTER_NAME() {
        return CLUSTER_NAME;
    }

    public void setCLUSTER_NAME(String CLUSTER_NAME) {
        this.CLUSTER_NAME = CLUSTER_NAME;
    }

    public String getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(String STATUS) {
        this.STATUS = STATUS;
    }

    public String getACTIVE_SHARDS() {
        return ACTIVE_SHARDS;
    }

    public void setACTIVE_SHARDS(String ACTIVE_SHARDS) {
        this.ACTIVE_SHARDS = ACTIVE_SHARDS;
    }

    public String getACTIVE_PRIMARY_SHARDS() {
        return ACTIVE_PRIMARY_SHARDS;
    }

    public void setACTIVE_PRIMARY_SHARDS(String ACTIVE_PRIMARY_SHARDS) {
        this.ACTIVE_PRIMARY_SHARDS = ACTIVE_PRIMARY_SHARDS;
    }

    public String getUNASSIGNED_SHARDS() {
        return UNASSIGNED_SHARDS;
    }

    public void setUNASSIGNED_SHARDS(String UNASSIGNED_SHARDS) {
        this.UNASSIGNED_SHARDS = UNASSIGNED_SHARDS;
    }

    public String getCREATETIME() {
        return CREATETIME;
    }

    public void setCREATETIME(String CREATETIME) {
        this.CREATETIME = CREATETIME;
    }
}
