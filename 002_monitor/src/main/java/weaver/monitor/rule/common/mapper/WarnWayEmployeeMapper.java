package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;

/**
 * <p>
 * 预警方式人员 Mapper 接口
 * </p>
 *
 */
public interface WarnWayEmployeeMapper extends BaseMapper<WarnWayEmployee> {

}
