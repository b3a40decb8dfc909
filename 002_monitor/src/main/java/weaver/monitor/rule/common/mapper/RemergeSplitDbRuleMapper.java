/*
 * Provides generic MyBatis-Plus insert, select, update and delete for RemergeSplitDbRule rows
 * only.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.remerge.RemergeSplitDbRule;

public interface RemergeSplitDbRuleMapper extends BaseMapper<RemergeSplitDbRule> {
}
