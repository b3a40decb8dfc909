/*
 * Maps one NFS mount record to the nfs_setting table through MyBatis-Plus, with Lombok generating
 * accessors, constructors and a builder. Status and autoMountStatus hold plain integers, so
 * callers compare them against the class constants rather than an enum. The id uses ASSIGN_ID, so
 * MyBatis-Plus generates it on insert when it is left null.
 */
package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NFS配置实体类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@TableName("nfs_setting")
public class NfsSetting {

    /**
     * 未挂载
     */
    public static final Integer STATUS_NO_MOUNT = 0;
    /**
     * 正常
     */
    public static final Integer STATUS_NO_NORMAL = 1;
    /**
     * NFS服务器IP不可访问
     */
    public static final Integer STATUS_NO_NFS_IP_ERR = 2;
    /**
     * NFS路径不存在或无权限
     */
    public static final Integer STATUS_NO_NFS_PATH_ERR = 3;

    /**
     * 不自动挂载
     */
    public static final Integer AUTO_MOUNT_STATUS_NO = 0;

    /**
     * 自动挂载
     */
    public static final Integer AUTO_MOUNT_STATUS_YES = 1;

    /**
     * 主键
     */
    @TableId(value = "id", type = IdType.ASSIGN_ID)
    private Long id;

    /**
     * 本地路径
     */
    private String localPath;

    /**
     * 机器id
     * 对应server_machine 中 id
     */
    private String localMachineId;

    /**
     * NFS服务器IP
     */
    private String nfsIp;

    /**
     * NFS路径
     */
    private String nfsPath;

    /**
     * 当前状态
     * 0：未挂载
     * 1：正常
     * 2：NFS服务器IP不可访问
     * 3：NFS路径不存在或无权限
     */
    private Integer status;

    /**
     * 开机是否自动挂载
     * 0：不自动挂载
     * 1：自动挂载
     */
    private Integer autoMountStatus;

    /**
     * 该config表中关于该本地路径的那部分配置
     */
    private String lineContent;

    /**
     * FieldFill.INSERT lets the MyBatis-Plus fill handler set this on insert only, so later
     * updates keep the first value.
     */
    @TableField(fill = FieldFill.INSERT)
    private Date createTime;

    /**
     * FieldFill.INSERT_UPDATE lets the fill handler set this on both insert and update.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date updateTime;

    private Integer enable;

}
