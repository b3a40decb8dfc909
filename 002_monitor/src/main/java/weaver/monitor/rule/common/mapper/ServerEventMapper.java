package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.event.ServerEvent;

/**
 * (ServerEvent)表数据库访问层
 */
public interface ServerEventMapper extends BaseMapper<ServerEvent> {
}
