package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.operationLog.entity.OperationLog;

/**
 * <p>
 * 操作日志表 Mapper 接口
 * </p>
 *
 */
public interface OperationLogMapper extends BaseMapper<OperationLog> {

}
