/*
 * Maps rows of the MEM_INFO table through MyBatis-Plus, each holding memory usage, the info time
 * and the ip it was read from, all as strings. equals, hashCode and toString each cover those
 * three fields. Two objects with the same three values therefore compare equal and hash alike.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

@TableName("MEM_INFO")
public class EmeInfo {

    /**
     * The annotation fixes the column name, so renaming the field does not change which column it
     * binds to. Note that the column info_time differs from the field infoTime.
     */
    @TableField("memusage")
    private String memusage;

    @TableField("info_time")
    private String infoTime;

    @TableField("ip")
    private String ip;

    public String getMemusage() {
        return memusage;
    }

    public String getInfoTime() {
        return infoTime;
    }

    public String getIp() {
        return ip;
    }

    public void setMemusage(String memusage) {
        this.memusage = memusage;
    }

    public void setInfoTime(String infoTime) {
        this.infoTime = infoTime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EmeInfo)) return false;
        EmeInfo other = (EmeInfo) o;
        // Checked from the other side so that equality stays symmetric if a subclass overrides
        // canEqual.
        if (!other.canEqual(this)) return false;
        Object this$memusage = this.getMemusage(), other$memusage = other.getMemusage();
        if (this$memusage == null ? other$memusage != null : !this$memusage.equals(other$memusage)) return false;
        Object this$infoTime = this.getInfoTime(), other$infoTime = other.getInfoTime();
        if (this$infoTime == null ? other$infoTime != null : !this$infoTime.equals(other$infoTime)) return false;
        Object this$ip = this.getIp(), other$ip = other.getIp();
        if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof EmeInfo;
    }

    /**
     * Each step multiplies by 59 and adds the field hash, or 43 for null. With all three fields
     * null: 1*59+43=102, then 102*59+43=6061, then 6061*59+43=357642.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $memusage = this.getMemusage();
        result = result * PRIME + ($memusage == null ? 43 : $memusage.hashCode());
        Object $infoTime = this.getInfoTime();
        result = result * PRIME + ($infoTime == null ? 43 : $infoTime.hashCode());
        Object $ip = this.getIp();
        result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "EmeInfo(memusage=" + this.getMemusage() + ", infoTime=" + this.getInfoTime() + ", ip=" + this.getIp() + ")";
    }
}
