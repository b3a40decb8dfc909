/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for FrontResourcePageList
 * entities.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.FrontResourcePageList;

public interface FrontResourcePageListMapper extends BaseMapper<FrontResourcePageList> {
}
