/*
 * Gives RemergeServerTaskStep rows the inherited MyBatis-Plus CRUD operations, with no custom
 * statements.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.remerge.RemergeServerTaskStep;

public interface RemergeServerTaskStepMapper extends BaseMapper<RemergeServerTaskStep> {
}
