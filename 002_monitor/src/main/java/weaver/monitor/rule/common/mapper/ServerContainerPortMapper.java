/*
 * Generic MyBatis-Plus data access for ServerContainerPort rows, with no extra queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.ServerContainerPort;

public interface ServerContainerPortMapper extends BaseMapper<ServerContainerPort> {
}
