/*
 * Provides only the inherited MyBatis-Plus CRUD methods for ModelGridCard records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.dashboard.ModelGridCard;

public interface ModelGridCardMapper extends BaseMapper<ModelGridCard> {
}
