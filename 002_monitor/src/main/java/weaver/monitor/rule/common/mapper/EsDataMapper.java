/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for EsData.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.EsData;

public interface EsDataMapper extends BaseMapper<EsData> {
}
