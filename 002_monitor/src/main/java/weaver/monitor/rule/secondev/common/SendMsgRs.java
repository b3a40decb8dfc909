/*
 * Send outcome as success flag and text; Lombok adds accessors, builder, constructors.
 */
package weaver.monitor.rule.secondev.common;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发送结果
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SendMsgRs {
    private boolean success;
    private String msg;
}
