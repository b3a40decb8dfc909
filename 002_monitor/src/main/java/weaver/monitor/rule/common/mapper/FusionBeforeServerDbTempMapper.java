/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations, typed on the FusionServerDb
 * entity.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.fusion.FusionServerDb;

public interface FusionBeforeServerDbTempMapper extends BaseMapper<FusionServerDb> {
}
