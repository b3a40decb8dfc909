/*
 * Maps one row of key_value to a key and value pair; the database fills id on insert, so callers
 * build rows with the two-argument constructor.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A setting of the database settings table key_value (MonitorKeyValueManager): one value per key.
 */
@Data
@NoArgsConstructor
@TableName("key_value")
public class KeyValue {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * The field maps to column m_key, and mValue below maps to m_value.
     */
    @TableField("m_key")
    private String mKey;

    @TableField("m_value")
    private String mValue;

    public KeyValue(String mKey, String mValue) {
        this.mKey = mKey;
        this.mValue = mValue;
    }
}
