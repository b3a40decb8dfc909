package weaver.monitor.rule.common.syncData.entity;

import lombok.Data;

/**
 * One column of a table: name, type, nullability, default and key ("PRI", "UNI", "MUL").
 */
@Data
public class TableStruInfo {
    private String field;
    private String type;
    private String isNull;
    private String defauleValue;
    private String kye;
}
