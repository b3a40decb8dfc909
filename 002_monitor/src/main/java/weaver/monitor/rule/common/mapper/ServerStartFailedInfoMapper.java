/*
 * Stores and reads ServerStartFailedInfo rows through the generic MyBatis-Plus operations alone.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.serviceOp.ServerStartFailedInfo;

public interface ServerStartFailedInfoMapper extends BaseMapper<ServerStartFailedInfo> {
}
