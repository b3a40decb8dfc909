package weaver.monitor.rule.common.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 二级路径记录，对应表 MONITOR_SECOND_PATH（id, secondPath, createTime, updateTime, deleted）
 */
@Data
public class MonitorSecondPathEntity implements Serializable {
    private Integer id;
    private String secondPath;
    private String createTime;
    private String updateTime;
    /** "0" 生效，"1" 已删除 */
    private String deleted;
}
