package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.TemporaryUpLog;

/**
 * <p>
 * TemporaryUpLog Mapper 接口
 * </p>
 *
 */
public interface TemporaryUpLogMapper extends BaseMapper<TemporaryUpLog> {

}
