/*
 * Inherited MyBatis-Plus CRUD for SystemTime rows, with nothing added.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.SystemTime;

public interface SystemTimeMapper extends BaseMapper<SystemTime> {
}
