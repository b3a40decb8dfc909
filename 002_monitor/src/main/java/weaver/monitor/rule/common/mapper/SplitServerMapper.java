package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;

/**
 * @desc 拆服 mapper
 */
public interface SplitServerMapper extends BaseMapper<SplitServerTaskStep> {
}
