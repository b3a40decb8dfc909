/*
 * Lombok data record mapped by MyBatis-Plus to the server_log_length table, holding directory and
 * total log sizes, a per-file size string and a capture time.
 */
package weaver.monitor.rule.common.entity.e10LogLength;

import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务日志目录和文件大小监控
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("server_log_length")
public class ServerLogLength {
    String id;
    String logManagerId;
    Long logDirLength;
    Long logAllLength;
    String logFileLengthJson;
    Date infoTime;
}
