/*
 * Lombok data holder pairing an oracleName with its OracleDataDTO entries and a list of user
 * message strings.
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
public class OracleDataWaring {
    private String oracleName;
    private List<OracleDataDTO> oracleData;
    /**
     * Plain strings; no format is enforced here.
     */
    private List<String> userMessages;
}
