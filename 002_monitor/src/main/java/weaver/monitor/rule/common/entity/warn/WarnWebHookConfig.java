/*
 * Maps a warn_center_webhook_config row, one url per row, tied to its channel through wayId.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * webhook 渠道的地址（一个渠道可有多个）
 */
@Data
@TableName("warn_center_webhook_config")
public class WarnWebHookConfig {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    /**
     * Holds the id of the warn_center_way channel this address belongs to.
     */
    private String wayId;
    private String url;
}
