package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A mutual-exclusion pair (monitor_check): while the operation apiJson is open, the operation
 * checkJson may not start; memo names the running operation.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_check")
public class MonitorCheck implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @TableField("api_json")
    private String apiJson;

    @TableField("check_json")
    private String checkJson;

    @TableField("memo")
    private String memo;
}
