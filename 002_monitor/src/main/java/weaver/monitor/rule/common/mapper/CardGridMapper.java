/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for CardGrid.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.dashboard.CardGrid;

public interface CardGridMapper extends BaseMapper<CardGrid> {
}
