/*
 * Lombok data holder of five String fields describing one SQL Server table entry.
 */
package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SqlServerDataDTO {
    private String back;
    private String lognum;
    private String tableName;
    private String schemaName;
    /**
     * Stored as text, not a number.
     */
    private String sizegb;
}
