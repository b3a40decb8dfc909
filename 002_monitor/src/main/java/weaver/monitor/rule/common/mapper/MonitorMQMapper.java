package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.RabbitMQInfo;

/**
 * mq配置mapper
 */
public interface MonitorMQMapper extends BaseMapper<RabbitMQInfo> {

}
