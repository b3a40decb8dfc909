package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.MqMonitorMessage;
import weaver.monitor.vo.input.RabbitMqViewIptVO;

/**
 * mq监控消息mapper，操作表名为mq_monitor_message
 */
public interface MqMonitorMessageMapper extends BaseMapper<MqMonitorMessage> {

    /**
     * 功能：查询mq监控信息
     *
     * @param rabbitMqViewReq
     * @return
     */
    @Select("SELECT * FROM mq_monitor_message WHERE create_time>=#{rabbitMqViewReq.startTime} AND create_time<=#{rabbitMqViewReq.endTime} AND ip=#{rabbitMqViewReq.ip} ORDER BY create_time")
    List<MqMonitorMessage> selectMqMonitor(@Param("rabbitMqViewReq") RabbitMqViewIptVO rabbitMqViewReq);
}
