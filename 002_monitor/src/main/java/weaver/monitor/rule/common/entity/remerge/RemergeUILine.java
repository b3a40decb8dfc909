/*
 * Lombok data class for one link between two ids, pairing an id with the nextId it points to.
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
public class RemergeUILine {
    private String id;

    private String nextId;
}
