/*
 * Inherited MyBatis-Plus operations for SystemNodePriority rows and nothing further.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.SystemNodePriority;

public interface SystemNodePriorityMapper extends BaseMapper<SystemNodePriority> {
}
