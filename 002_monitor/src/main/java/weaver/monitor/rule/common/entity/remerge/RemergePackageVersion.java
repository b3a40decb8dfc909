/*
 * Maps a row of the remerge_package_version table through MyBatis-Plus, recording for a merge task
 * the new service name, the services it includes, their versions, the package number and flags for
 * micro-service and enabled state. Both timestamps are marked for automatic fill, one on insert
 * and one on insert and update.
 */
package weaver.monitor.rule.common.entity.remerge;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@TableName("remerge_package_version")
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class RemergePackageVersion {

    /**
     * If left null, MyBatis-Plus generates this id on insert rather than the database.
     */
    @TableId(value = "id", type = IdType.ASSIGN_ID)
    private Long id;

    /**
     * 任务id
     */
    private String taskId;

    /**
     * 合包后新的服务名
     */
    private String afterServer;

    /**
     * 合并包后包含的子服务
     */
    private String afterIncludeServer;

    /**
     * 该包内各服务的版本号
     */
    private String serverVersion;

    /**
     * 包编号
     */
    private String packageNumber;

    /**
     * 该包是否微服务包 1是 0否
     */
    private Integer isMicro;

    /**
     * 创建日期
     */
    @TableField(fill = FieldFill.INSERT)
    private Date createTime;

    /**
     * 更新日期
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date updateTime;

    /**
     * 是否启用 0 否 1是
     */
    private Integer enable;



}
