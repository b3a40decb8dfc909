/*
 * Record of one change found in a server's core configuration file, mapped by MyBatis-Plus to
 * table server_core_config_file_log, with Lombok generating accessors, constructors and a builder.
 */
package weaver.monitor.rule.common.entity.listening;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Date;

@Data
@TableName("server_core_config_file_log")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class ServerCoreConfigFileLog {

    /**
     * The database assigns this key on insert (auto-increment), even though the field is a String.
     */
    @TableId(value = "id", type = IdType.AUTO)
    String id;

    String fileName;

    String machineId;

    String filePath;

    String lineNums;

    String changeType;

    String changeContents;

    /**
     * Marked for MyBatis-Plus automatic fill on both insert and update, so a registered fill
     * handler can set it.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    Date changeTime;
}
