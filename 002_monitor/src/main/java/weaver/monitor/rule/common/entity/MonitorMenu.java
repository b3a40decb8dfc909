/*
 * Maps one row of monitor_menu; MonitorRoleMenu pairs this menu's id with a role id, which is how
 * menus are tied to roles.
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
 * type: MonitorMenu
 * description: 菜单，perms 为其权限标识
 */
@Data
@NoArgsConstructor
@TableName("monitor_menu")
public class MonitorMenu implements Serializable {

    /**
     * The database fills this auto-increment id on insert; it is the Long value stored as menuId
     * in MonitorRoleMenu.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @TableField(value = "menu_name")
    private String menuName;

    /**
     * 权限标识
     */
    @TableField(value = "perms")
    private String perms;

    /**
     * 状态：0 可用，1 停用
     */
    @TableField(value = "status")
    private Integer status;

    /**
     * Free-text note for the menu, column remark.
     */
    @TableField(value = "remark")
    private String remark;
}
