package weaver.monitor.vo.output.dashboard;

import java.util.List;

import lombok.Data;

/**
 * A dashboard page with its grids and their cards (ModelMapper).
 */
@Data
public class ModelVO {
    private String id;
    private String name;
    private List<GridVO> grids;
}
