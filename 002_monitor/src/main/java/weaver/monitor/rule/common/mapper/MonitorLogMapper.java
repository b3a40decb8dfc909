/*
 * Offers only the inherited MyBatis-Plus CRUD methods for MonitorLog records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorLog;

public interface MonitorLogMapper extends BaseMapper<MonitorLog> {

}
