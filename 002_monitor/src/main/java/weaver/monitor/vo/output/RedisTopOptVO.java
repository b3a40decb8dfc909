/*
 * Holds cache statistics for one server and its cache instance; Lombok supplies accessors, a
 * builder, and no-argument and all-argument constructors.
 */
package weaver.monitor.vo.output;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 缓存统计
 **/
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RedisTopOptVO {
    private Map<String, String> interval_avg_time;
    private String serverName;
    private String ip;
    private String redisName;
}
