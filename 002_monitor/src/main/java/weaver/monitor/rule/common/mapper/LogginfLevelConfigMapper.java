/*
 * Provides only the inherited MyBatis-Plus CRUD methods for LoggingLevelConfig records, under the
 * mapper name as spelled.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.LoggingLevelConfig;

public interface LogginfLevelConfigMapper extends BaseMapper<LoggingLevelConfig> {

}
