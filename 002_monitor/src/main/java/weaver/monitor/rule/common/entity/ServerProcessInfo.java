package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table server_process_info, as the mapper ServerProcessInfoMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("server_process_info")
public class ServerProcessInfo {

    @TableId
    private String id;
}
