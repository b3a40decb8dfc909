package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorDataSource;

/**
 * 
 * 功能说明：数据源配置mapper
 * Class Name: MonitorDataSourceMapper
 */
public interface MonitorDataSourceMapper extends BaseMapper<MonitorDataSource> {
}
