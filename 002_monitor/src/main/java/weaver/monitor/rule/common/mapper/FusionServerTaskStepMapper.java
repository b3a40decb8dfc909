/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for FusionServerTaskStep
 * entities.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.fusion.FusionServerTaskStep;

public interface FusionServerTaskStepMapper extends BaseMapper<FusionServerTaskStep> {
}
