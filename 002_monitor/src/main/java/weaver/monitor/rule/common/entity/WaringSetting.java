/*
 * Maps one row of the server_waring_setting table to a MyBatis-Plus entity of alarm settings, with
 * Lombok supplying accessors, constructors and a builder.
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

import java.io.Serializable;

/**
 * 告警设置
 */
@Data
@TableName("server_waring_setting")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WaringSetting implements Serializable {

    @TableId(value = "id", type = IdType.AUTO)
    private String id;

    /**
     * Boolean and Integer wrappers here and below stay null when their column is null, so unboxing
     * them directly can throw.
     */
    @TableField(value = "open_status")
    private Boolean openStatus;

    @TableField(value = "runtime")
    private Integer runtime;

    @TableField(value = "runtime_num")
    private Integer runtimeNum;

    @TableField(value = "auto_restart")
    private Boolean autoRestart;

    @TableField(value = "mix_node")
    private Integer mixNode;

    @TableField(value = "waring_time")
    private Integer waringTime;
}
