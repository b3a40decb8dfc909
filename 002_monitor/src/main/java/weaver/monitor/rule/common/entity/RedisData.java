package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A sample of a Redis server's load (table redis_data): queries per second at a time (epoch
 * milliseconds).
 */
@Data
@TableName("redis_data")
public class RedisData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String redisName;
    private String redisQps;
    private Long times;
}
