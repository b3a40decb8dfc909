package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service installed on a machine (table server_machine); the H2 triggers trigger_insert_sm_s/trigger_update_sm_s copy it into server_info.
 */
@Data
@NoArgsConstructor
@TableName("server_machine")
public class ServerMachine {

    @TableId(value = "id", type = IdType.INPUT)
    private String id;
    private String serverType;
    private String serverName;
    private String machineId;
    private Integer status;
    private String taskId;
    private Date createTime;
    private Integer deleted;
    private String serverPort;
    private String installPath;
    private Integer enable;

    /** micro_server.chinese_name, joined by ServerMachineMapper's queries */
    @TableField(exist = false)
    private String chineseName;

    /** system_node.area_id, joined by selectMachineAllForSystemView */
    @TableField(exist = false)
    private String areaId;
}
