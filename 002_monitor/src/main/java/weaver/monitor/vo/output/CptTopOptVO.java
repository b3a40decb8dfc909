/*
 * Holds a server name and IP with a string-keyed map of float averages, with Lombok supplying
 * constructors and accessors.
 */
package weaver.monitor.vo.output;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Data
public class CptTopOptVO {
    private Map<String,Float> interval_avg_time;
    private String serverName;
    private String ip;
}
