package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.ServerMachine;

/**
 * @ClassName ServerInfoCheckInfo
 * @Description 与待处理服务器信息相关联的检测结果实体类
 */
@Data
@TableName("server_info_check_info")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerInfoCheckInfo {
    //唯一标识
    private String id;
    //所关联的服务器机器id
    private String installServerMachineId;
    //关联的服务器机器，非表字段
    @TableField(exist = false)
    private ServerMachine serverMachine;
    //所关联的服务器信息编号
    private String serverInfoPendingId;
    //关联的服务器信息，非表字段
    @TableField(exist = false)
    private ServerInfoPending serverInfoPending;

    //提示信息
    private String msg;
    //检测项类型
    private Integer checkType;
    //处理状态
    private Integer processingStatus;
    //创建时间
    @TableField(fill = FieldFill.INSERT)
    private Date createTime;
    //更新时间
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date modifyTime;
    //是否启用
    private Integer enable;
}
