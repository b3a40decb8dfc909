package weaver.monitor.rule.secondev.common;

/**
 * 系统告警接口
 *
 */
public interface WarnWay {

    /**
     * 发送消息
     * @param title         消息标题
     * @param content       消息内容
     * @param warnOption    消息告警选择
     * @param personOption  消息选择人
     * @return SendMsgRs
     */
    SendMsgRs sendMessage(String title, String content, String warnOption, String personOption);

}
