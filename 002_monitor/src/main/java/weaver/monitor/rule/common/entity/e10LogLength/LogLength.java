/*
 * Lombok-generated data holder, with a builder, that pairs a log path with its length and a file
 * type code.
 */
package weaver.monitor.rule.common.entity.e10LogLength;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogLength {
    private String logPath;
    private Long logLength;
    private Integer fileType;
}
