/*
 * Maps one row of monitor_user, a login account; roles attach through MonitorUserRole rows that
 * carry this user's id.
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
 * type: MonitorUser
 * description: 运维平台用户
 */
@Data
@NoArgsConstructor
@TableName("monitor_user")
public class MonitorUser implements Serializable {

    /**
     * An Integer auto-increment id, matching the Integer userId of MonitorUserRole, while role ids
     * are Long.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    /**
     * 登录名
     */
    @TableField(value = "user_name")
    private String userName;

    /**
     * 密码（BCrypt）
     */
    @TableField(value = "password")
    private String password;

    /**
     * 状态：0 可用，1 停用
     */
    @TableField(value = "status")
    private Integer status;
}
