/*
 * Inherited MyBatis-Plus CRUD for SqlServerData rows, with nothing added.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.SqlServerData;

public interface SqlServerDataMapper extends BaseMapper<SqlServerData> {
	
}
