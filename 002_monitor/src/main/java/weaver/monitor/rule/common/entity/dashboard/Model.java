package weaver.monitor.rule.common.entity.dashboard;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * A dashboard page (table dashboard_model), the layout of grids a user sees.
 */
@Data
@TableName(value = "dashboard_model")
public class Model {
    String id;
    String name;
    Integer def;
    Date createTime;
    Date modifyTime;
    Integer enable;
}
