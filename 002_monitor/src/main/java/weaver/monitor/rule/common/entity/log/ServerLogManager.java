package weaver.monitor.rule.common.entity.log;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * 日志清理设置: which log files (fileName, a pattern with * and ?, blank for all) under logPath on
 * the machine machineId are deleted, those older than clearTimeRange, every checkCycle at
 * clearTime (HH:mm). Ranges and cycles are a number with a unit h, d, w or m (month); a bare
 * number counts days. Only rows with enable 1 are cleared (ClearLogRule).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@TableName("server_log_manager")
public class ServerLogManager {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String machineId;
    private String logPath;
    private String fileName;
    private String clearTimeRange;
    private String checkCycle;
    private String clearTime;
    private Date nextClearTime;
    private Integer enable;
}
