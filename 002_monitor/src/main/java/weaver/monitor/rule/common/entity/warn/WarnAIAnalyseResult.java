/*
 * Maps a warn_ai_analyse_result row: a piece of text content of some type, tied to an ip and a
 * creation time.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 告警后为AI分析采集的数据（一次采集一行）
 */
@Data
@TableName("warn_ai_analyse_result")
public class WarnAIAnalyseResult {
    /**
     * Left null, the id is filled by MyBatis-Plus with a UUID string at insert.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    private String ip;
    private String type;
    private String content;
    private Date createTime;
}
