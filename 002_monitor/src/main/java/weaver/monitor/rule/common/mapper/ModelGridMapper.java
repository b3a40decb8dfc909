/*
 * Offers the standard MyBatis-Plus CRUD methods for ModelGrid records, nothing more.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.dashboard.ModelGrid;

public interface ModelGridMapper extends BaseMapper<ModelGrid> {
}
