/*
 * Holds one row of the es_data table as a MyBatis-Plus entity, plus two averages that are kept in
 * memory only and are never read from or written to a column. Instances come either from the
 * framework, through the no-argument constructor and the setters, or from application code through
 * EsData.builder(), whose build method passes every collected value to the all-arguments
 * constructor in one fixed positional order. equals, hashCode and toString cover all nineteen
 * fields, the two in-memory ones included, so two objects for the same stored row compare unequal
 * if only one has had its averages filled in. No method here computes a value; each field holds
 * whatever the caller or the mapper put there.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

@TableName("es_data")
public class EsData implements Serializable {


    /**
     * Fixed serialization version for Serializable; keeping it unchanged lets bytes written before
     * a field was added still be read, while changing it makes earlier serialized instances fail
     * to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -54979041104113736L;
    /**
     * IdType.AUTO leaves key generation to the database's auto-increment column, so id is null on
     * a freshly built or constructed object and is filled in by MyBatis-Plus after an insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * Counts and totals use boxed Integer and Long, so a column with no value maps to null rather
     * than 0, and equals and hashCode treat null as a distinct value: a row with null here never
     * equals a row with 0.
     */
    @TableField("active_shards")
    private Integer activeShards;

    @TableField("node_key")
    private String nodekey;

    @TableField("ip")
    private String ip;

    @TableField("unassigned_shards")
    private Integer unassignedShards;

    @TableField("relocating_shards")
    private Integer relocatingShards;

    @TableField("status")
    private String status;

    /**
     * numberOfNodes and dataNodes are Strings, not numbers, so any comparison on them is textual:
     * equals treats "3" and "03" as different, and sorting puts "10" before "9".
     */
    @TableField("number_of_nodes")
    private String numberOfNodes;

    @TableField("data_nodes")
    private String dataNodes;

    /**
     * The five Long columns from here down sit next to one another in the constructor, in this
     * same order.
     */
    @TableField("index_total")
    private Long indexTotal;

    @TableField("index_time_in_millis")
    private Long indexTimeInMillis;

    @TableField("query_total")
    private Long queryTotal;

    @TableField("query_time_in_millis")
    private Long queryTimeInMillis;

    @TableField("fetch_time_in_millis")
    private Long fetchTimeInMillis;

    @TableField("active_primary_shards")
    private Integer activePrimaryShards;


    /**
     * exist = false tells MyBatis-Plus there is no column for this field, so it is skipped on
     * insert, update and select, and it stays null on a loaded row until a caller sets it.
     */
    @TableField(exist = false)
    private Double queryAve;

    /**
     * Same handling as queryAve: carried in memory only, never persisted, and null after a load.
     */
    @TableField(exist = false)
    private Double writeAve;

    /**
     * createTime and updateTime are mutable java.util.Date objects stored by reference, here and
     * in the builder, so changing a Date after passing it in also changes this object's equals
     * result and hash code.
     */
    @TableField("create_time")
    private Date createTime;

    @TableField("update_time")
    private Date updateTime;

    /**
     * The builder's constructor is package-private, so code outside this package obtains a builder
     * only through this method; each call returns a new builder with every field null.
     */
    public static EsData.EsDataBuilder builder(){
        return new EsData.EsDataBuilder();
    }

    public Long getId() {
        return this.id;
    }

    public Integer getActiveShards() {
        return this.activeShards;
    }

    public String getNodekey() {
        return this.nodekey;
    }

    public String getIp() {
        return this.ip;
    }

    public Integer getUnassignedShards() {
        return this.unassignedShards;
    }

    public Integer getRelocatingShards() {
        return this.relocatingShards;
    }

    public String getStatus() {
        return this.status;
    }

    public String getNumberOfNodes() {
        return this.numberOfNodes;
    }

    public String getDataNodes() {
        return this.dataNodes;
    }

    public Long getIndexTotal() {
        return this.indexTotal;
    }

    public Long getIndexTimeInMillis() {
        return this.indexTimeInMillis;
    }

    public Long getQueryTotal() {
        return this.queryTotal;
    }

    public Long getQueryTimeInMillis() {
        return this.queryTimeInMillis;
    }

    public Long getFetchTimeInMillis() {
        return this.fetchTimeInMillis;
    }

    public Integer getActivePrimaryShards() {
        return this.activePrimaryShards;
    }

    /**
     * Returns null for a row loaded through the mapper unless something has called setQueryAve,
     * since the field has no column behind it.
     */
    public Double getQueryAve() {
        return this.queryAve;
    }

    public Double getWriteAve() {
        return this.writeAve;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public Date getUpdateTime() {
        return this.updateTime;
    }

    /**
     * The setters assign directly, with no checks, so null is accepted for every field, including
     * id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setActiveShards(Integer activeShards) {
        this.activeShards = activeShards;
    }

    public void setNodekey(String nodekey) {
        this.nodekey = nodekey;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUnassignedShards(Integer unassignedShards) {
        this.unassignedShards = unassignedShards;
    }

    public void setRelocatingShards(Integer relocatingShards) {
        this.relocatingShards = relocatingShards;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setNumberOfNodes(String numberOfNodes) {
        this.numberOfNodes = numberOfNodes;
    }

    public void setDataNodes(String dataNodes) {
        this.dataNodes = dataNodes;
    }

    public void setIndexTotal(Long indexTotal) {
        this.indexTotal = indexTotal;
    }

    public void setIndexTimeInMillis(Long indexTimeInMillis) {
        this.indexTimeInMillis = indexTimeInMillis;
    }

    public void setQueryTotal(Long queryTotal) {
        this.queryTotal = queryTotal;
    }

    public void setQueryTimeInMillis(Long queryTimeInMillis) {
        this.queryTimeInMillis = queryTimeInMillis;
    }

    public void setFetchTimeInMillis(Long fetchTimeInMillis) {
        this.fetchTimeInMillis = fetchTimeInMillis;
    }

    public void setActivePrimaryShards(Integer activePrimaryShards) {
        this.activePrimaryShards = activePrimaryShards;
    }

    public void setQueryAve(Double queryAve) {
        this.queryAve = queryAve;
    }

    public void setWriteAve(Double writeAve) {
        this.writeAve = writeAve;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Compares all nineteen fields in declaration order and returns false at the first difference.
     * For each field, two nulls count as equal, a null and a non-null do not, and two non-nulls
     * are compared with their own equals.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof EsData)) {
            return false;
        } else {
            EsData other = (EsData)o;
            // canEqual is asked of the other object, not of this one, so a subclass that overrides
            // canEqual to accept only its own type makes the comparison fail in both directions,
            // keeping equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else {
                // In the labeled blocks, break means the field matched and checking moves on;
                // reaching return false means it differed. This gives the same result as the plain
                // if and else form used for fields such as activeShards.
                checkId: {
                    Object this$id = this.getId();
                    Object other$id = other.getId();
                    if (this$id == null) {
                        if (other$id == null) {
                            break checkId;
                        }
                    } else if (this$id.equals(other$id)) {
                        break checkId;
                    }

                    return false;
                }

                Object this$activeShards = this.getActiveShards();
                Object other$activeShards = other.getActiveShards();
                if (this$activeShards == null) {
                    if (other$activeShards != null) {
                        return false;
                    }
                } else if (!this$activeShards.equals(other$activeShards)) {
                    return false;
                }

                checkNodekey: {
                    Object this$nodekey = this.getNodekey();
                    Object other$nodekey = other.getNodekey();
                    if (this$nodekey == null) {
                        if (other$nodekey == null) {
                            break checkNodekey;
                        }
                    } else if (this$nodekey.equals(other$nodekey)) {
                        break checkNodekey;
                    }

                    return false;
                }

                checkIp: {
                    Object this$ip = this.getIp();
                    Object other$ip = other.getIp();
                    if (this$ip == null) {
                        if (other$ip == null) {
                            break checkIp;
                        }
                    } else if (this$ip.equals(other$ip)) {
                        break checkIp;
                    }

                    return false;
                }

                Object this$unassignedShards = this.getUnassignedShards();
                Object other$unassignedShards = other.getUnassignedShards();
                if (this$unassignedShards == null) {
                    if (other$unassignedShards != null) {
                        return false;
                    }
                } else if (!this$unassignedShards.equals(other$unassignedShards)) {
                    return false;
                }

                checkRelocatingShards: {
                    Object this$relocatingShards = this.getRelocatingShards();
                    Object other$relocatingShards = other.getRelocatingShards();
                    if (this$relocatingShards == null) {
                        if (other$relocatingShards == null) {
                            break checkRelocatingShards;
                        }
                    } else if (this$relocatingShards.equals(other$relocatingShards)) {
                        break checkRelocatingShards;
                    }

                    return false;
                }

                checkStatus: {
                    Object this$status = this.getStatus();
                    Object other$status = other.getStatus();
                    if (this$status == null) {
                        if (other$status == null) {
                            break checkStatus;
                        }
                    } else if (this$status.equals(other$status)) {
                        break checkStatus;
                    }

                    return false;
                }

                checkNumberOfNodes: {
                    Object this$numberOfNodes = this.getNumberOfNodes();
                    Object other$numberOfNodes = other.getNumberOfNodes();
                    if (this$numberOfNodes == null) {
                        if (other$numberOfNodes == null) {
                            break checkNumberOfNodes;
                        }
                    } else if (this$numberOfNodes.equals(other$numberOfNodes)) {
                        break checkNumberOfNodes;
                    }

                    return false;
                }

                // String.equals is case-sensitive, so values that differ only in letter case make
                // the objects unequal.
                checkDataNodes: {
                    Object this$dataNodes = this.getDataNodes();
                    Object other$dataNodes = other.getDataNodes();
                    if (this$dataNodes == null) {
                        if (other$dataNodes == null) {
                            break checkDataNodes;
                        }
                    } else if (this$dataNodes.equals(other$dataNodes)) {
                        break checkDataNodes;
                    }

                    return false;
                }

                Object this$indexTotal = this.getIndexTotal();
                Object other$indexTotal = other.getIndexTotal();
                if (this$indexTotal == null) {
                    if (other$indexTotal != null) {
                        return false;
                    }
                } else if (!this$indexTotal.equals(other$indexTotal)) {
                    return false;
                }

                checkIndexTimeInMillis: {
                    Object this$indexTimeInMillis = this.getIndexTimeInMillis();
                    Object other$indexTimeInMillis = other.getIndexTimeInMillis();
                    if (this$indexTimeInMillis == null) {
                        if (other$indexTimeInMillis == null) {
                            break checkIndexTimeInMillis;
                        }
                    } else if (this$indexTimeInMillis.equals(other$indexTimeInMillis)) {
                        break checkIndexTimeInMillis;
                    }

                    return false;
                }

                Object this$queryTotal = this.getQueryTotal();
                Object other$queryTotal = other.getQueryTotal();
                if (this$queryTotal == null) {
                    if (other$queryTotal != null) {
                        return false;
                    }
                } else if (!this$queryTotal.equals(other$queryTotal)) {
                    return false;
                }

                checkQueryTimeInMillis: {
                    Object this$queryTimeInMillis = this.getQueryTimeInMillis();
                    Object other$queryTimeInMillis = other.getQueryTimeInMillis();
                    if (this$queryTimeInMillis == null) {
                        if (other$queryTimeInMillis == null) {
                            break checkQueryTimeInMillis;
                        }
                    } else if (this$queryTimeInMillis.equals(other$queryTimeInMillis)) {
                        break checkQueryTimeInMillis;
                    }

                    return false;
                }

                Object this$fetchTimeInMillis = this.getFetchTimeInMillis();
                Object other$fetchTimeInMillis = other.getFetchTimeInMillis();
                if (this$fetchTimeInMillis == null) {
                    if (other$fetchTimeInMillis != null) {
                        return false;
                    }
                } else if (!this$fetchTimeInMillis.equals(other$fetchTimeInMillis)) {
                    return false;
                }

                checkActivePrimaryShards: {
                    Object this$activePrimaryShards = this.getActivePrimaryShards();
                    Object other$activePrimaryShards = other.getActivePrimaryShards();
                    if (this$activePrimaryShards == null) {
                        if (other$activePrimaryShards == null) {
                            break checkActivePrimaryShards;
                        }
                    } else if (this$activePrimaryShards.equals(other$activePrimaryShards)) {
                        break checkActivePrimaryShards;
                    }

                    return false;
                }

                // Double.equals compares bit patterns, so two NaN averages count as equal, while
                // 0.0 and -0.0 are treated as different values.
                checkQueryAve: {
                    Object this$queryAve = this.getQueryAve();
                    Object other$queryAve = other.getQueryAve();
                    if (this$queryAve == null) {
                        if (other$queryAve == null) {
                            break checkQueryAve;
                        }
                    } else if (this$queryAve.equals(other$queryAve)) {
                        break checkQueryAve;
                    }

                    return false;
                }

                Object this$writeAve = this.getWriteAve();
                Object other$writeAve = other.getWriteAve();
                if (this$writeAve == null) {
                    if (other$writeAve != null) {
                        return false;
                    }
                } else if (!this$writeAve.equals(other$writeAve)) {
                    return false;
                }

                // Date.equals compares the millisecond timestamps, so two distinct Date objects
                // for the same instant are equal here.
                Object this$createTime = this.getCreateTime();
                Object other$createTime = other.getCreateTime();
                if (this$createTime == null) {
                    if (other$createTime != null) {
                        return false;
                    }
                } else if (!this$createTime.equals(other$createTime)) {
                    return false;
                }

                Object this$updateTime = this.getUpdateTime();
                Object other$updateTime = other.getUpdateTime();
                if (this$updateTime == null) {
                    if (other$updateTime != null) {
                        return false;
                    }
                } else if (!this$updateTime.equals(other$updateTime)) {
                    return false;
                }

                // Reached only when every one of the nineteen fields matched.
                return true;
            }
        }
    }

    /**
     * Accepts any EsData, subclasses included; a subclass that adds fields would override this so
     * that plain EsData instances no longer count as equal to it.
     */
    protected boolean canEqual(Object other) {
        return other instanceof EsData;
    }

    /**
     * Folds each field's hash into result by multiplying by 59 and adding, with 43 standing in for
     * a null field, in the same field order as equals, so objects that are equal get equal hashes.
     * Example: id null gives 1 * 59 + 43 = 102; then activeShards 5, whose Integer hash is 5,
     * gives 102 * 59 + 5 = 6023. The int arithmetic wraps silently on overflow.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // Every field feeds the hash, so changing any of them, even updateTime or an average,
        // after the object has been put in a HashSet or used as a HashMap key leaves it in the
        // wrong bucket, and it can no longer be found there.
        Object $id = this.getId();
        result = result * 59 + ($id == null ? 43 : $id.hashCode());
        Object $activeShards = this.getActiveShards();
        result = result * 59 + ($activeShards == null ? 43 : $activeShards.hashCode());
        Object $nodekey = this.getNodekey();
        result = result * 59 + ($nodekey == null ? 43 : $nodekey.hashCode());
        Object $ip = this.getIp();
        result = result * 59 + ($ip == null ? 43 : $ip.hashCode());
        Object $unassignedShards = this.getUnassignedShards();
        result = result * 59 + ($unassignedShards == null ? 43 : $unassignedShards.hashCode());
        Object $relocatingShards = this.getRelocatingShards();
        result = result * 59 + ($relocatingShards == null ? 43 : $relocatingShards.hashCode());
        Object $status = this.getStatus();
        result = result * 59 + ($status == null ? 43 : $status.hashCode());
        Object $numberOfNodes = this.getNumberOfNodes();
        result = result * 59 + ($numberOfNodes == null ? 43 : $numberOfNodes.hashCode());
        Object $dataNodes = this.getDataNodes();
        result = result * 59 + ($dataNodes == null ? 43 : $dataNodes.hashCode());
        Object $indexTotal = this.getIndexTotal();
        result = result * 59 + ($indexTotal == null ? 43 : $indexTotal.hashCode());
        Object $indexTimeInMillis = this.getIndexTimeInMillis();
        result = result * 59 + ($indexTimeInMillis == null ? 43 : $indexTimeInMillis.hashCode());
        Object $queryTotal = this.getQueryTotal();
        result = result * 59 + ($queryTotal == null ? 43 : $queryTotal.hashCode());
        Object $queryTimeInMillis = this.getQueryTimeInMillis();
        result = result * 59 + ($queryTimeInMillis == null ? 43 : $queryTimeInMillis.hashCode());
        Object $fetchTimeInMillis = this.getFetchTimeInMillis();
        result = result * 59 + ($fetchTimeInMillis == null ? 43 : $fetchTimeInMillis.hashCode());
        Object $activePrimaryShards = this.getActivePrimaryShards();
        result = result * 59 + ($activePrimaryShards == null ? 43 : $activePrimaryShards.hashCode());
        // The in-memory averages are hashed too, so filling them in on a loaded row changes its
        // hash code.
        Object $queryAve = this.getQueryAve();
        result = result * 59 + ($queryAve == null ? 43 : $queryAve.hashCode());
        Object $writeAve = this.getWriteAve();
        result = result * 59 + ($writeAve == null ? 43 : $writeAve.hashCode());
        Object $createTime = this.getCreateTime();
        result = result * 59 + ($createTime == null ? 43 : $createTime.hashCode());
        Object $updateTime = this.getUpdateTime();
        result = result * 59 + ($updateTime == null ? 43 : $updateTime.hashCode());
        // No field is left out, so the hash agrees with equals for all nineteen fields.
        return result;
    }

    /**
     * Lists every field by way of its getter, averages included. A null field prints as "null",
     * and the Dates print through Date.toString, which uses the JVM's default time zone.
     */
    public String toString() {
        return "EsData(id=" + this.getId() + ", activeShards=" + this.getActiveShards() + ", nodekey=" + this.getNodekey() + ", ip=" + this.getIp() + ", unassignedShards=" + this.getUnassignedShards() + ", relocatingShards=" + this.getRelocatingShards() + ", status=" + this.getStatus() + ", numberOfNodes=" + this.getNumberOfNodes() + ", dataNodes=" + this.getDataNodes() + ", indexTotal=" + this.getIndexTotal() + ", indexTimeInMillis=" + this.getIndexTimeInMillis() + ", queryTotal=" + this.getQueryTotal() + ", queryTimeInMillis=" + this.getQueryTimeInMillis() + ", fetchTimeInMillis=" + this.getFetchTimeInMillis() + ", activePrimaryShards=" + this.getActivePrimaryShards() + ", queryAve=" + this.getQueryAve() + ", writeAve=" + this.getWriteAve() + ", createTime=" + this.getCreateTime() + ", updateTime=" + this.getUpdateTime() + ")";
    }

    /**
     * Positional constructor that the builder's build method calls with arguments in exactly this
     * order. Neighbouring parameters often share a type: five Longs in a row from indexTotal to
     * fetchTimeInMillis, two Integers, and runs of Strings. So swapping two of them still compiles
     * but stores the values in the wrong fields. References are stored as given, without copying.
     */
    public EsData(Long id, Integer activeShards, String nodekey, String ip, Integer unassignedShards, Integer relocatingShards, String status, String numberOfNodes, String dataNodes, Long indexTotal, Long indexTimeInMillis, Long queryTotal, Long queryTimeInMillis, Long fetchTimeInMillis, Integer activePrimaryShards, Double queryAve, Double writeAve, Date createTime, Date updateTime) {
        this.id = id;
        this.activeShards = activeShards;
        this.nodekey = nodekey;
        this.ip = ip;
        this.unassignedShards = unassignedShards;
        this.relocatingShards = relocatingShards;
        this.status = status;
        this.numberOfNodes = numberOfNodes;
        this.dataNodes = dataNodes;
        this.indexTotal = indexTotal;
        this.indexTimeInMillis = indexTimeInMillis;
        this.queryTotal = queryTotal;
        this.queryTimeInMillis = queryTimeInMillis;
        this.fetchTimeInMillis = fetchTimeInMillis;
        this.activePrimaryShards = activePrimaryShards;
        this.queryAve = queryAve;
        this.writeAve = writeAve;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    /**
     * Leaves every field null, id included, for callers that fill an instance field by field
     * through the setters.
     */
    public EsData() {
    }

    /**
     * Collects one pending value per entity field and creates the EsData only when build is
     * called; any field whose method was never called reaches the entity as null.
     */
    public static class EsDataBuilder{
        private  Long  id;
        private  Integer activeShards;
        private  String  nodekey;
        private  String  ip;
        private  Integer unassignedShards;
        private  Integer relocatingShards;
        private  String  status;
        private  String  numberOfNodes;
        private  String  dataNodes;
        private  Long    indexTotal;
        private  Long    indexTimeInMillis;
        private  Long    queryTotal;
        private  Long    queryTimeInMillis;
        private  Long    fetchTimeInMillis;
        private  Integer activePrimaryShards;
        private  Double queryAve;
        private  Double writeAve;
        private  Date createTime;
        private  Date   updateTime;

        /**
         * Package-private, so callers outside this package must start from EsData.builder().
         */
        EsDataBuilder(){
        }
        /**
         * Each method stores its argument and returns the same builder so calls can be chained;
         * calling one twice keeps only the last value, and null is accepted.
         */
        public EsData.EsDataBuilder id(Long id){
            this.id = id;
            return this;
        }
        public EsData.EsDataBuilder activeShards(Integer activeShards){
            this.activeShards = activeShards;
            return this;
        }
        public EsData.EsDataBuilder nodekey(String nodekey){
            this.nodekey = nodekey;
            return this;
        }
        public EsData.EsDataBuilder ip(String ip){
            this.ip = ip;
            return this;
        }
        public EsData.EsDataBuilder unassignedShards(Integer unassignedShards){
            this.unassignedShards = unassignedShards;
            return this;
        }
        public EsData.EsDataBuilder relocatingShards(Integer relocatingShards){
            this.relocatingShards =  relocatingShards;
            return this;
        }
        public EsData.EsDataBuilder status(String status){
            this.status =  status;
            return this;
        }
        public EsData.EsDataBuilder numberOfNodes(String numberOfNodes){
            this.numberOfNodes =  numberOfNodes;
            return this;
        }
        public EsData.EsDataBuilder dataNodes(String dataNodes){
            this.dataNodes = dataNodes;
            return this;
        }
        public EsData.EsDataBuilder indexTotal(Long indexTotal){
            this.indexTotal = indexTotal;
            return this;
        }
        public EsData.EsDataBuilder indexTimeInMillis(Long indexTimeInMillis){
            this.indexTimeInMillis = indexTimeInMillis;
            return this;
        }
        public EsData.EsDataBuilder queryTotal(Long queryTotal){
            this.queryTotal = queryTotal;
            return this;
        }
        public EsData.EsDataBuilder queryTimeInMillis(Long queryTimeInMillis){
            this.queryTimeInMillis = queryTimeInMillis;
            return this;
        }
        public EsData.EsDataBuilder fetchTimeInMillis(Long fetchTimeInMillis){
            this.fetchTimeInMillis = fetchTimeInMillis;
            return this;
        }
        public EsData.EsDataBuilder activePrimaryShards(Integer activePrimaryShards){
            this.activePrimaryShards = activePrimaryShards;
            return this;
        }

        /**
         * The averages can be set here even though they are never persisted, so a built entity may
         * carry values that an insert will not save.
         */
        public EsData.EsDataBuilder queryAve(Double queryAve){
            this.queryAve = queryAve;
            return this;
        }

        public EsData.EsDataBuilder writeAve(Double writeAve){
            this.writeAve = writeAve;
            return this;
        }

        /**
         * Stores the caller's Date by reference, so later changes to that Date show up in every
         * entity built afterwards and in any entity already built from it.
         */
        public EsData.EsDataBuilder createTime(Date createTime){
            this.createTime = createTime;
            return this;
        }

        public EsData.EsDataBuilder updateTime(Date updateTime){
            this.updateTime = updateTime;
            return this;
        }

        /**
         * Does not reset the builder, so calling build again returns a new EsData equal to the
         * first, sharing the same Date references; the argument order here must match the
         * constructor's parameter order exactly.
         */
        public EsData build(){
            return new EsData(id,activeShards,nodekey,ip,unassignedShards,relocatingShards,
                    status,numberOfNodes,dataNodes,indexTotal,indexTimeInMillis,queryTotal,
                    queryTimeInMillis,fetchTimeInMillis,activePrimaryShards,queryAve,writeAve,
                    createTime,updateTime);
        }

        /**
         * Reads the builder's own fields directly rather than through getters, so it prints the
         * pending values and shows null for every field whose method has not been called yet.
         */
        public String toString(){
            return "EsData.EsDataBuilder(id=" + this.id + ", activeShards=" + this.activeShards + ", nodekey=" + this.nodekey+ ", ip=" +this.ip + ", unassignedShards=" + this.unassignedShards + ", relocatingShards=" + this.relocatingShards + ", status=" + this.status +
                    ", numberOfNodes=" + this.numberOfNodes + ", dataNodes=" + this.dataNodes + ", indexTotal=" + this.indexTotal + ", indexTimeInMillis=" + this.indexTimeInMillis + ", queryTotal=" + this.queryTotal + ", queryTimeInMillis=" + this.queryTimeInMillis + ", " +
                    "fetchTimeInMillis=" + this.fetchTimeInMillis + ", activePrimaryShards=" + this.activePrimaryShards + ", queryAve=" + this.queryAve + ", writeAve=" + this.writeAve + ", createTime=" + this.createTime + ", updateTime=" + this.updateTime + ")";
        }

    }
}
