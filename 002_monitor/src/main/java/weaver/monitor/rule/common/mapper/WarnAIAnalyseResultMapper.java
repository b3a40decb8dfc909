package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnAIAnalyseResult;

/**
 * <p>
 * 预警AI分析结果 Mapper 接口
 * </p>
 *
 */
public interface WarnAIAnalyseResultMapper extends BaseMapper<WarnAIAnalyseResult> {

}
