/*
 * Maps one warning setting of warn_center_option through MyBatis-Plus. Lombok's builder and
 * all-arguments constructor let callers assemble it fluently, while the no-arguments constructor
 * lets the mapper create it empty and fill it.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 告警项：检查的数据源、对象类别（1/3/4 服务，2 机器，其它 全局）、阈值、各级别发送间隔（秒）与推送渠道（逗号分隔的渠道id）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("warn_center_option")
public class WarnOption {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    private String warnName;
    private String datasourceId;
    private Integer category;
    private String warnWayId;
    private Integer warnLevel;
    /**
     * BigDecimal keeps the three thresholds exact, with no binary floating-point rounding when
     * they are compared.
     */
    private BigDecimal highLimitValue;
    private BigDecimal middleLimitValue;
    private BigDecimal lowLimitValue;
    /**
     * Each interval pairs with the limit of the same level: high, middle, low.
     */
    private Long highFrequency;
    private Long middleFrequency;
    private Long lowFrequency;
    /** JSON object of extra conditions handed to the check */
    private String conditions;
    private String contacts;
    private String solution;
    private Integer enable;
}
