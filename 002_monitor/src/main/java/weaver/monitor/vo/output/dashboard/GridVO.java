package weaver.monitor.vo.output.dashboard;

import lombok.Data;

/**
 * A grid cell with the card placed in it (GridMapper.getAllDefGridVO).
 */
@Data
public class GridVO {
    private String id;
    private Integer x;
    private Integer y;
    private Integer w;
    private Integer h;
    private String cardId;
    private String cardName;
    private String dataKey;
}
