/*
 * Inherited MyBatis-Plus CRUD for ServerDbConfig rows, with no custom statements.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.check.ServerDbConfig;

public interface ServerDbConfigMapper extends BaseMapper<ServerDbConfig> {
}
