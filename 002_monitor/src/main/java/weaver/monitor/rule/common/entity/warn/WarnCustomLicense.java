/*
 * Maps a warn_custom_license row, holding content text keyed by optionId, with Lombok accessors.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * custom预警
 */
@Data
@TableName("warn_custom_license")
public class WarnCustomLicense {
    /**
     * MyBatis-Plus assigns a UUID string here at insert when none is set.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    private String optionId;
    private String content;
}
