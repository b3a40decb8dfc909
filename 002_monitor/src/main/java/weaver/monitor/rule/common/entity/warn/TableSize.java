/*
 * Maps a table_size row through MyBatis-Plus, recording a table's name and size with a creation
 * time; Lombok generates the accessors.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 表大小
 */
@Data
@TableName("table_size")
public class TableSize {
    /**
     * ASSIGN_UUID has MyBatis-Plus fill a UUID string on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;
    private String tableName;
    private Long tableSize;
    private Date createTime;
}
