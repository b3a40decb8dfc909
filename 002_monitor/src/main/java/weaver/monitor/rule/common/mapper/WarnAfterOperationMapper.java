package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnAfterOperation;

/**
 * <p>
 * 预警后续操作 Mapper 接口
 * </p>
 *
 */
public interface WarnAfterOperationMapper extends BaseMapper<WarnAfterOperation> {

}
