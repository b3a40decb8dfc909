/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for DatabaseServerInfo
 * entities.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;

public interface DatabaseServerInfoMapper  extends BaseMapper<DatabaseServerInfo> {
}
