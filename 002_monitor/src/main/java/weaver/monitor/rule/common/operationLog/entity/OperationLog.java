/*
 * Row object for the operationlog table. Lombok generates the accessors and constructors, and
 * MyBatis-Plus annotations map the table and fill the timestamps. The six-argument constructor
 * sets both times to the current moment. OperationLogManager reads every field except id and
 * eventId when it inserts the row through JDBC.
 */
package weaver.monitor.rule.common.operationLog.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

/**
 * @classDescription :设置更新修改时间(@TableField(fill = FieldFill.INSERT_UPDATE))
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@TableName(value = "operationlog")
public class OperationLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String ip;
    private String operationType;
    private String operationName;
    private String operationDetail;
    private String introduce;
    private String handler;
    private Long eventId;
    /**
     * The MyBatis-Plus fill applies only to MyBatis-Plus writes. JdbcTemplate inserts send
     * whatever this field holds, so a log built with the no-argument constructor needs it set by
     * hand.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date operationTime;
    @TableField(fill = FieldFill.INSERT)
    private Date logTime;


    /**
     * Each time comes from its own new Date() call, so the two can differ by a millisecond. id
     * stays 0 and eventId stays null.
     */
    public OperationLog(String operationType, String ip, String operationName, String operationDetail, String introduce, String handler) {
        this.operationType = operationType;
        this.ip = ip;
        this.operationName = operationName;
        this.operationDetail = operationDetail;
        this.introduce = introduce;
        this.handler = handler;
        this.operationTime = new Date();
        this.logTime = new Date();
    }
}
