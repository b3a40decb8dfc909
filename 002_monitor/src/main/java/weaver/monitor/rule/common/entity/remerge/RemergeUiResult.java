/*
 * Bundles lists of server and database UIVO nodes with the RemergeUILine links between them into
 * one Lombok data object.
 */
package weaver.monitor.rule.common.entity.remerge;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@NoArgsConstructor
@Data
@ToString
public class RemergeUiResult {
    /**
     * Keeps the passed lists themselves rather than copies, so later changes by the caller show
     * through.
     */
    public RemergeUiResult(List<UIVO> servers, List<UIVO> dbs, List<RemergeUILine> maps) {
        this.servers = servers;
        this.dbs = dbs;
        this.maps = maps;
    }

    private List<UIVO> servers;

    private List<UIVO> dbs;

    private List<RemergeUILine> maps;
}
