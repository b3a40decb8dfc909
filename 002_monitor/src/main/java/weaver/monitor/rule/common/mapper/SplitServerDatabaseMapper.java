/*
 * Provides inherited insert, select, update and delete for SplitServerDatabase rows only.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.split.SplitServerDatabase;

public interface SplitServerDatabaseMapper extends BaseMapper<SplitServerDatabase> {
}
