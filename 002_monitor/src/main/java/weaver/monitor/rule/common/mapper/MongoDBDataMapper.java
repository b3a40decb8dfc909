/*
 * Exposes only the inherited MyBatis-Plus CRUD methods for MongoDBData records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MongoDBData;

public interface MongoDBDataMapper extends BaseMapper<MongoDBData> {
}
