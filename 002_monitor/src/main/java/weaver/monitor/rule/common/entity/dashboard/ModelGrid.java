package weaver.monitor.rule.common.entity.dashboard;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * A grid of a dashboard page (table dashboard_model_grid).
 */
@Data
@TableName(value = "dashboard_model_grid")
public class ModelGrid {
    String id;
    String modelId;
    String gridId;
    Date createTime;
    Date modifyTime;
    Integer def;
    Integer enable;
}
