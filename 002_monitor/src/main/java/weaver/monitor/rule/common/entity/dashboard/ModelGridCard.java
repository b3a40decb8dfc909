/*
 * Maps one row of dashboard_model_grid_card, pairing a model grid id with a card grid id, plus
 * timestamps and two integer flags.
 */
package weaver.monitor.rule.common.entity.dashboard;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.Date;

/**
 * The package-level constructor backs the builder, so code outside this package creates instances
 * through builder().
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Builder
@TableName(value = "dashboard_model_grid_card")
public class ModelGridCard {
    String id;
    String modelGridId;
    String cardGridId;
    Date createTime;
    Date modifyTime;
    Integer def;
    Integer enable;


}
