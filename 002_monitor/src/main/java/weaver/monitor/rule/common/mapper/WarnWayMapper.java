package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnWayInfo;

/**
 * <p>
 * 预警方式 Mapper 接口
 * </p>
 *
 */
public interface WarnWayMapper extends BaseMapper<WarnWayInfo> {

}
