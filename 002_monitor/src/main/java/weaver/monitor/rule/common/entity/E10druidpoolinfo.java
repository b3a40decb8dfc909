/*
 * Maps one row of the e10druidpoolinfo table through MyBatis-Plus, holding the pool counts and
 * server id recorded at one info time, all as strings. The percentage field is kept out of the
 * table mapping and gets a value only through its setter, while serverName and serverUrl carry no
 * column annotation. Equality, hashing and the text form all cover the same eight fields in the
 * same order. Two rows that differ only in percentage or server details are therefore unequal.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;

@TableName("e10druidpoolinfo")
public class E10druidpoolinfo {

    /**
     * The fields name their columns in mixed case (INFO_TIME, activeCount, InitialSize). The
     * annotation fixes the exact column name, so editing it changes which column is read.
     */
    @TableField("INFO_TIME")
    private String infoTime;
    @TableField("activeCount")
    private String activeCount;
    @TableField("InitialSize")
    private String InitialSize;
    @TableField("maxActive")
    private String maxActive;
    @TableField("SERVERID")
    private String serverId;

    /**
     * exist = false stops MyBatis-Plus from reading or writing this field as a column. It stays
     * null on loaded rows until something calls setPercentage.
     */
    @TableField(exist = false)
    private BigDecimal percentage;
    private String serverName;
    private String serverUrl;

    public String getInfoTime() {
        return infoTime;
    }

    public String getActiveCount() {
        return activeCount;
    }

    public String getInitialSize() {
        return InitialSize;
    }

    public String getMaxActive() {
        return maxActive;
    }

    public String getServerId() {
        return serverId;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setInfoTime(String infoTime) {
        this.infoTime = infoTime;
    }

    public void setActiveCount(String activeCount) {
        this.activeCount = activeCount;
    }

    public void setInitialSize(String InitialSize) {
        this.InitialSize = InitialSize;
    }

    public void setMaxActive(String maxActive) {
        this.maxActive = maxActive;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Checks identity, then type, then canEqual from the other side. It then compares the eight
     * fields null-safely: two nulls match, but a null against a value does not.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof E10druidpoolinfo)) return false;
        E10druidpoolinfo other = (E10druidpoolinfo) o;
        // Asking the other object lets a subclass that overrides canEqual refuse equality with a
        // plain instance, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        Object this$infoTime = getInfoTime(), other$infoTime = other.getInfoTime();
        if (this$infoTime == null ? other$infoTime != null : !this$infoTime.equals(other$infoTime)) return false;
        Object this$activeCount = getActiveCount(), other$activeCount = other.getActiveCount();
        if (this$activeCount == null ? other$activeCount != null : !this$activeCount.equals(other$activeCount))
            return false;
        Object this$InitialSize = getInitialSize(), other$InitialSize = other.getInitialSize();
        if (this$InitialSize == null ? other$InitialSize != null : !this$InitialSize.equals(other$InitialSize))
            return false;
        Object this$maxActive = getMaxActive(), other$maxActive = other.getMaxActive();
        if (this$maxActive == null ? other$maxActive != null : !this$maxActive.equals(other$maxActive)) return false;
        Object this$serverId = getServerId(), other$serverId = other.getServerId();
        if (this$serverId == null ? other$serverId != null : !this$serverId.equals(other$serverId)) return false;
        Object this$percentage = getPercentage(), other$percentage = other.getPercentage();
        if (this$percentage == null ? other$percentage != null : !this$percentage.equals(other$percentage))
            return false;
        Object this$serverName = getServerName(), other$serverName = other.getServerName();
        if (this$serverName == null ? other$serverName != null : !this$serverName.equals(other$serverName))
            return false;
        Object this$serverUrl = getServerUrl(), other$serverUrl = other.getServerUrl();
        if (this$serverUrl == null ? other$serverUrl != null : !this$serverUrl.equals(other$serverUrl)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof E10druidpoolinfo;
    }

    /**
     * Folds the same eight fields as equals, so equal objects hash alike. Each step multiplies by
     * 59 and adds the field hash, or 43 for null, and int overflow simply wraps. With infoTime
     * null, the first step gives 1 * 59 + 43 = 102.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $infoTime = getInfoTime();
        result = result * 59 + ($infoTime == null ? 43 : $infoTime.hashCode());
        Object $activeCount = getActiveCount();
        result = result * 59 + ($activeCount == null ? 43 : $activeCount.hashCode());
        Object $InitialSize = getInitialSize();
        result = result * 59 + ($InitialSize == null ? 43 : $InitialSize.hashCode());
        Object $maxActive = getMaxActive();
        result = result * 59 + ($maxActive == null ? 43 : $maxActive.hashCode());
        Object $serverId = getServerId();
        result = result * 59 + ($serverId == null ? 43 : $serverId.hashCode());
        Object $percentage = getPercentage();
        result = result * 59 + ($percentage == null ? 43 : $percentage.hashCode());
        Object $serverName = getServerName();
        result = result * 59 + ($serverName == null ? 43 : $serverName.hashCode());
        Object $serverUrl = getServerUrl();
        result = result * 59 + ($serverUrl == null ? 43 : $serverUrl.hashCode());
        return result;
    }

    /**
     * Concatenation prints null fields as the text null rather than failing.
     */
    @Override
    public String toString() {
        return "E10druidpoolinfo(infoTime=" + getInfoTime() + ", activeCount=" + getActiveCount() + ", InitialSize=" + getInitialSize() + ", maxActive=" + getMaxActive() + ", serverId=" + getServerId() + ", percentage=" + getPercentage() + ", serverName=" + getServerName() + ", serverUrl=" + getServerUrl() + ")";
    }
}
