package weaver.monitor.rule.common.warn.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.warn.WarnLevel;

/**
 * 一条检查结果：data 按数据源的结果类型为布尔、数值或文本；ip、key、detail、warnLevel 可选
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnRawData {
    private String key;
    private String ip;
    private Object data;
    private String detail;
    private WarnLevel warnLevel;
}
