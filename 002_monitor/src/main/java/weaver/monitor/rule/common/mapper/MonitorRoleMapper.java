/*
 * Exposes only the inherited MyBatis-Plus CRUD methods for MonitorRole records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorRole;

public interface MonitorRoleMapper extends BaseMapper<MonitorRole> {


}
