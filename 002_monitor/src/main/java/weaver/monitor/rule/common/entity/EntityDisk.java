package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A disk (mount point) of a machine as sampled (table entity_disk): its mount path and how full it
 * is, in percent.
 */
@Data
@TableName("entity_disk")
public class EntityDisk {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String ip;
    /** the mount point, e.g. "/" or "/data" */
    private String shellPath;
    /** used space in percent */
    private Double percentage;
    /** sampled at, "yyyy-MM-dd HH:mm:ss" */
    private String createTime;
}
