/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for ContainerRestartInfo
 * entities.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.serviceOp.ContainerRestartInfo;

public interface ContainerRestartInfoMapper extends BaseMapper<ContainerRestartInfo> {
}
