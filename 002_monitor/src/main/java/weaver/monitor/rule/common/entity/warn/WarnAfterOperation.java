/*
 * Holds one row of the warn_center_after_operation table for MyBatis-Plus; Lombok @Data generates
 * accessors, equals, hashCode and toString, and protected fields let subclasses reach them
 * directly.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * 告警后置操作
 */
@TableName(value = "warn_center_after_operation")
@Data
public class WarnAfterOperation {

    /**
     * id
     */
    protected String id;

    /**
     * 选项id
     */
    protected String optionId;

    /**
     * 名称
     */
    protected String operationName;

    /**
     * 描述
     */
    protected String operationDescription;

    /**
     * 高级别 生效
     */
    protected Integer operationHigh;

    /**
     * 中级别 生效
     */
    protected Integer operationMiddle;

    /**
     * 低级别 生效
     */
    protected Integer operationLow;

    /**
     * 类型
     */
    protected Integer operationType;

    /**
     * class_path
     */
    protected String operationClass;

    /**
     * 创建时间
     */
    protected Date createTime;

    /**
     * 更新时间
     */
    protected Date updateTime;

    protected Integer enable;

    /**
     * 是否默认操作
     */
    protected Integer def;

}
