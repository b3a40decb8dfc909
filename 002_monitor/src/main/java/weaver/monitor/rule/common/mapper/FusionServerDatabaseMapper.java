/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for FusionServerDatabase
 * entities.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.fusion.FusionServerDatabase;

public interface FusionServerDatabaseMapper extends BaseMapper<FusionServerDatabase> {
}
