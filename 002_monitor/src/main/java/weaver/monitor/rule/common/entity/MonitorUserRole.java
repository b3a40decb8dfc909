/*
 * One link row of monitor_user_role pairing an Integer user id with a Long role id; with no
 * @TableId it declares no single-column key.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * type: MonitorUserRole
 * description: 用户-角色关联
 */
@Data
@NoArgsConstructor
@TableName("monitor_user_role")
public class MonitorUserRole implements Serializable {

    @TableField(value = "user_id")
    private Integer userId;

    @TableField(value = "role_id")
    private Long roleId;
}
