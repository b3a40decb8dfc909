/*
 * Provides only the standard MyBatis-Plus CRUD methods for MonitorRoleServer records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorRoleServer;

public interface MonitorRoleServerMapper extends BaseMapper<MonitorRoleServer> {

}
