/*
 * Generic MyBatis-Plus data access for SplitBeforeServerDbTemp rows, with no extra statements.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.split.SplitBeforeServerDbTemp;

public interface SplitBeforeServerDbTempMapper extends BaseMapper<SplitBeforeServerDbTemp> {
}
