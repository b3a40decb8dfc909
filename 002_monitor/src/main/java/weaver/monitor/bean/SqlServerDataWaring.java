/*
 * Lombok data holder pairing a sqlserverName with its SqlServerDataDTO entries and user message
 * strings, shaped like OracleDataWaring.
 */
package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SqlServerDataWaring {
    private String sqlserverName;
    private List<SqlServerDataDTO> sqlServerDataDTOS;
    private List<String> userMessages;
}
