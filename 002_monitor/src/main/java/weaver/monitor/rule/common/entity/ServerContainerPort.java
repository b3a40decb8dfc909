package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table server_container_port, as the mapper ServerContainerPortMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("server_container_port")
public class ServerContainerPort {

    @TableId
    private String id;
}
