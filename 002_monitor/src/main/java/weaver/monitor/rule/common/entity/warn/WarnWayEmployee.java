/*
 * Maps a warn_center_way_employee row, linking one employee id and display name to a push channel
 * through wayId.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 推送渠道的接收人
 */
@Data
@TableName("warn_center_way_employee")
public class WarnWayEmployee {
    /**
     * MyBatis-Plus fills this with a UUID string at insert when it is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    private String wayId;
    private String employeeId;
    private String employeeName;
}
