package weaver.monitor.rule.common.entity.dashboard;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * A layout cell of the dashboard (table dashboard_grid): position and size; def 1 for the default layout's cells.
 */
@Data
@TableName(value = "dashboard_grid")
public class Grid {
    String id;
    Integer x;
    Integer y;
    Integer w;
    Integer h;
    Integer def;
    Date createTime;
    Date modifyTime;
    Integer enable;
}
