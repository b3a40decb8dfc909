/*
 * Generic MyBatis-Plus CRUD for SystemNode rows, with no custom statements.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.SystemNode;

public interface SystemNodeMapper extends BaseMapper<SystemNode> {
}
