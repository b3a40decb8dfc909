package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of table system_area (the area colours of the system view), through SystemAreaMapper.
 */
@Data
@NoArgsConstructor
@TableName("system_area")
public class SystenArea {

    @TableId
    private String id;
}
