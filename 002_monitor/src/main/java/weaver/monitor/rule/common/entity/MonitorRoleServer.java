package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * type: MonitorRoleServer
 * description: 角色-服务器关联
 */
@Data
@TableName("monitor_role_server")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MonitorRoleServer implements Serializable {

    /**
     * 角色ID
     */
    @TableField(value = "role_id")
    private Long roleId;

    /**
     * 服务器
     */
    @TableField(value = "server_name")
    private String serverName;

}
