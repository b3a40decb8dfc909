package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorVersionLogs;

/**
 * mapper类主要实现操作数据库的方法
 */
public interface MonitorVersionLogsMapper extends BaseMapper<MonitorVersionLogs> {
    //此处可以调BaseMapper的提供的方法

}
