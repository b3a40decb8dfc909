package weaver.monitor.rule.common.entity.arthas;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table arthas_port, as the mapper ArthasPortMapper reads and writes it through the inherited BaseMapper methods.
 */
@Data
@NoArgsConstructor
@TableName("arthas_port")
public class ArthasPort {

    @TableId
    private String id;
}
