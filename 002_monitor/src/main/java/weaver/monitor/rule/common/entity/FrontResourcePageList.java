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
 *  前端资源页面信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@TableName("front_resource_page_list")
public class FrontResourcePageList {
    /**
     * 主键
     * 前端资源页面信息ID
     */
    @TableId(value = "id",type = IdType.ASSIGN_ID)
    @JsonSerialize(using= ToStringSerializer.class)
    private Long id;
    /**
     * 页面url
     */
    private String pageUrl;
    /**
     * 本页面请求的所有资源的hash
     */
    private String pageHash;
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
    private int deleteType=0;
}
