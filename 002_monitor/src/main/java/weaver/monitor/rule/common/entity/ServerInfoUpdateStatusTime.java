package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * When the status of a server_info row last changed; written by the H2 trigger ServerInfoUpdateTriggerSample.
 */
@Data
@NoArgsConstructor
@TableName("server_info_update_status_time")
public class ServerInfoUpdateStatusTime {

    /** id of the server_info row */
    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    /** when its status last changed */
    private Date updateTime;

    public ServerInfoUpdateStatusTime(String id, Date updateTime) {
        this.id = id;
        this.updateTime = updateTime;
    }
}
