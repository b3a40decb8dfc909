package weaver.monitor.rule.common.entity.dashboard;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * A card placed in a grid cell (table dashboard_card_grid).
 */
@Data
@TableName(value = "dashboard_card_grid")
public class CardGrid {
    String id;
    String cardId;
    String gridId;
    Date createTime;
    Date modifyTime;
    Integer enable;
}
