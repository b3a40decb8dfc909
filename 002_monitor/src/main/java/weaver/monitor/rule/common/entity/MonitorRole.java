/*
 * Maps one row of monitor_role; MonitorUserRole ties users to its id and MonitorRoleMenu ties it
 * to menus.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * type: MonitorRole
 * description: 角色
 */
@Data
@NoArgsConstructor
@TableName("monitor_role")
public class MonitorRole implements Serializable {

    /**
     * An auto-increment id, the same Long stored as roleId in both link tables.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @TableField(value = "role_name")
    private String roleName;

    /**
     * 状态：0 可用，1 停用
     */
    @TableField(value = "status")
    private Integer status;
}
