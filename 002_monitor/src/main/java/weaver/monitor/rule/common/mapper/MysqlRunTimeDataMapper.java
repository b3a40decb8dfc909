/*
 * Exposes the inherited MyBatis-Plus CRUD methods for MysqlRunTimeData records and nothing else.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MysqlRunTimeData;

public interface MysqlRunTimeDataMapper extends BaseMapper<MysqlRunTimeData> {
}
