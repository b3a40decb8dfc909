/*
 * Holds one row of the mongodb_data table: readings recorded per ip along with creation and update
 * times. Lombok supplies accessors, a builder and constructors so MyBatis-Plus can fill it.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

@Data
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@TableName("mongodb_data")
public class MongoDBData implements Serializable {

    /**
     * IdType.AUTO leaves the key to the database's auto-increment, so id stays null in a built
     * object until the insert fills it.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private String id;

    @TableField("ip")
    private String ip;

    @TableField("mongodb_version")
    private String mongodbVersion;

    @TableField("uptime")
    private String uptime;

    @TableField("resident")
    private Integer resident;

    @TableField("mongodb_virtual")
    private Integer mongodbVirtual;

    @TableField("mongodb_current")
    private Integer mongodbCurrent;

    @TableField("available")
    private Integer available;

    @TableField("regular")
    private String regular;

    @TableField("currentQueueTotal")
    private Integer currentQueueTotal;

    /**
     * Declared Long, unlike the Integer counters, so larger values fit without overflow.
     */
    @TableField("locksW")
    private Long locksW;

    @TableField("evicted")
    private Integer evicted;

    @TableField("create_time")
    private Date createTime;

    @TableField("update_time")
    private Date updateTime;
}
