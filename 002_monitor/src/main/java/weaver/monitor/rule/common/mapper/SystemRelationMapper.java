/*
 * Provides generic insert, select, update and delete for SystemRelation rows.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.SystemRelation;

public interface SystemRelationMapper extends BaseMapper<SystemRelation> {
}
