/*
 * Exposes only the inherited MyBatis-Plus CRUD methods for MonitorSystemSettings records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.monitor.MonitorSystemSettings;

public interface MonitorSystemSettingsMapper extends BaseMapper<MonitorSystemSettings> {
}
