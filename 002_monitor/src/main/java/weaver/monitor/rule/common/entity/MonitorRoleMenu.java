/*
 * One link row of monitor_role_menu joining a role id to a menu id; it declares no @TableId, so it
 * has no single-column key.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * type: MonitorRoleMenu
 * description: 角色-菜单关联
 */
@Data
@NoArgsConstructor
@TableName("monitor_role_menu")
public class MonitorRoleMenu implements Serializable {

    @TableField(value = "role_id")
    private Long roleId;

    @TableField(value = "menu_id")
    private Long menuId;
}
