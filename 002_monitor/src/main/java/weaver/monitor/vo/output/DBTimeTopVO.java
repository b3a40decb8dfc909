/*
 * Per-server output with name, IP and a string-keyed map of BigDecimal averages, shaped like
 * CptTopOptVO but with BigDecimal values.
 */
package weaver.monitor.vo.output;

import java.math.BigDecimal;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@Builder
@NoArgsConstructor
public class DBTimeTopVO {
    private Map<String,BigDecimal> interval_avg_time;
    private String serverName;
    private String ip;



}
