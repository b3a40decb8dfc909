/*
 * Holds records for service start and stop events, built through Lombok builders and rendered as
 * HTML text for display.
 */
package weaver.monitor.rule.common.entity.event;

import cn.hutool.core.date.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

public class ServerEventInfo {

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ServerStartStopEventInfo {
        /**
         * Both factory methods preset the operation label, so callers only add the status, times
         * and message before build().
         */
        static public ServerStartStopEventInfoBuilder getNewStartEventInfoBuilder() {
            return ServerStartStopEventInfo.builder().operation("启动服务");
        }
        static public ServerStartStopEventInfoBuilder getNewStopEventInfoBuilder() {
            return ServerStartStopEventInfo.builder().operation("停止服务");
        }

        private String status;
        private String operation;
        private Date opStartTime;
        private Date opEndTime;
        private Long runTime;
        private String msg;

        /**
         * Joins one line per field with <br>, each line prefixed by the operation label; runTime
         * must be non-null because it is unboxed to milliseconds for formatBetween.
         */
        public String toHtml() {
            List<String> lines = new ArrayList<String>() {{
                add(operation+"状态："+status);
                add(operation+"耗时："+ DateUtil.formatBetween(runTime));
                add(operation+"开始时间："+DateUtil.formatTime(opStartTime));
                add(operation+"结束时间："+DateUtil.formatTime(opEndTime));
                // The failure-reason line is added only when msg has non-whitespace text.
                if (StringUtils.isNotBlank(msg)){
                    add(operation+"失败原因："+msg);
                }
            }};
            return String.join("<br>",lines);
        }
    }
}
