/*
 * Holds one alert record mapped to the warning_message table through MyBatis-Plus, with Lombok
 * generating accessors, constructors and a builder.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/*
 * 告警消息
 * */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@TableName("warning_message")
public class WarningMessage {
    /**
     * With ASSIGN_UUID, MyBatis-Plus fills a UUID string into id on insert when it is left null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    String id;

    String ip;
    String title;
    String msgType;
    Integer level;
    String serverId;
    Date time;
    Integer inWhiteList;
    String stackTrace;
    /**
     * Fields marked exist = false have no column, so they are neither saved nor loaded and must be
     * set by code after a query.
     */
    @TableField(exist = false)
    String contacts;
    @TableField(exist = false)
    String solution;
    String warnWay;
    @TableField(exist = false)
    Boolean showAI;
    @TableField(exist = false)
    Boolean showContainerRestart;
    @TableField(exist = false)
    String warnWayName;
    @TableField(exist = false)
    String serverName;
}
