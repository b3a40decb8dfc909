/*
 * Pairs a warning channel description (WarnWayInfo) with the message data to send (SendMsgRs);
 * Lombok generates the constructors, accessors, builder and toString.
 */
package weaver.monitor.rule.common.warn.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.secondev.common.SendMsgRs;

/**
 * 告警标准输出
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
@ToString
public class WarnMessageResult {

    private WarnWayInfo warnWayInfo;

    // 告警消息数据
    private SendMsgRs sendMsgRs;

}
