/*
 * Maps a warn_center_way row: a named push channel and its type. Lombok adds a builder and both
 * constructors, so it can be built fluently or created empty by the mapper.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 推送渠道：type 为 webhook、wechat 或二开告警方式的名称（SecondDevWarnWay.warnWayName）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("warn_center_way")
public class WarnWayInfo {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    private String name;
    private String type;
    /**
     * Integer flag read as stored; this class gives it no meaning of its own.
     */
    private Integer enable;
}
