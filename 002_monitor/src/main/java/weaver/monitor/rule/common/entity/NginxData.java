/*
 * Maps one row of the nginx_data table to an object for MyBatis-Plus persistence, with Lombok
 * generating accessors, constructors and a builder, and Jackson leaving out null fields when
 * serialized. The counter values are kept as strings, not numbers.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@TableName("nginx_data")
@JsonInclude(value =  JsonInclude.Include.NON_NULL)
public class NginxData implements Serializable {
    private static final long serialVersionUID = -54979041104113736L;
    /**
     * The database assigns this key on insert, so a new instance can be built with it left null.
     */
    @TableId(value = "id",type = IdType.AUTO)
    private Long id;
    @TableField("active_conn")
    private String activeConn;
    @TableField("reading")
    private String reading;
    @TableField("writing")
    private String writing;
    @TableField("waiting")
    private String waiting;
    @TableField("accepts")
    private String accepts;
    @TableField("handled")
    private String handled;
    @TableField("requests")
    private String requests;
    @TableField("request_time")
    private String requestTime;

    @TableField("create_time")
    private Date createTime;
    @TableField("update_time")
    private Date updateTime;

    /**
     * Marked as having no column, so MyBatis-Plus leaves it out of generated SQL. It only carries
     * a value in memory or in JSON.
     */
    @TableField(exist = false)
    private String reqTime;

}
