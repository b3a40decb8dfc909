package weaver.monitor.rule.common.entity.dashboard;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * A card of the dashboard (table dashboard_card): the data it shows (the push key, e.g. getCpuTop.json) and its title.
 */
@Data
@TableName(value = "dashboard_card")
public class Card {
    String id;
    String name;
    String dataKey;
    Date createTime;
    Date modifyTime;
    Integer enable;
}
