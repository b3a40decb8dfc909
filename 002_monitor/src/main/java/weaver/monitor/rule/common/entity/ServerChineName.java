/*
 * Maps a server_name column to its chinese_name column, pairing each server identifier with a
 * Chinese display name.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor

public class ServerChineName {

    @TableField("server_name")
    private String serverName;

    @TableField("chinese_name")
    private String chineseName;
}
