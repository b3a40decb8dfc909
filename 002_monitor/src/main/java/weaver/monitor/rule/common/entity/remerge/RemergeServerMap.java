/*
 * Holds one server's before and after parent and database names with boolean flags, as a Lombok
 * data class.
 */
package weaver.monitor.rule.common.entity.remerge;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@ToString
public class RemergeServerMap {
    private String serverName;

    private String beforeParentName;

    private String afterParentName;

    private String beforeDbName;

    private String afterDbName;

    private String mainDb;

    /**
     * Lombok drops the is prefix on these boolean fields, so the accessors are isSplit() and
     * setSplit(), and likewise for isFusion and isRemerge.
     */
    private boolean isSplit;

    private boolean isFusion;

    private boolean isRemerge;

    private boolean remergeDB;


}
