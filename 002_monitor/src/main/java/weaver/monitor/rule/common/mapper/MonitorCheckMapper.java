package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorCheck;

/**
 * 
 * 功能说明：MonitorCheckMapper
 * Class Name: MonitorCheckMapper
 */
public interface MonitorCheckMapper extends BaseMapper<MonitorCheck> {
	
}
