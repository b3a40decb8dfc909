package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 *  前端资源信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@TableName("front_resource")
public class FrontResource {
    /**
     * 主键
     * 前端资源信息ID
     */
    @TableId(value = "id",type = IdType.ASSIGN_ID)
    @JsonSerialize(using= ToStringSerializer.class)
    private Long id;
    /**
     * 资源名称
     */
    private String resourceUrl;
    /**
     * 请求时间
     */
    private Date requestTime;
    /**
     * 资源类型
     */
    private String resourceType;
    /**
     * 资源模块
     */
    private String resourceModule;
    /**
     * 资源hash
     */
    private String resourceHash;
    /**
     * 请求资源的开始时间
     */
    private Date requestStartTime;
    /**
     * 资源大小，单位B
     */
    private Long resourceSize;
    /**
     * 页面url
     */
    private String pageUrl;
    /**
     * 该前端资源所属一体化包中资源的集合
     */
    private String allinonePackHash;
    /**
     * 一体化包名称
     */
    private String allinonePackName;
    /**
     * 创建时间
     */
    @TableField(fill = FieldFill.INSERT)
    private Date createTime;
    /**
     * 更新时间
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date updateTime;
    /**
     * 标志位，删除时为 1/未删除时为 0
     */
    private int deleteType;
}
