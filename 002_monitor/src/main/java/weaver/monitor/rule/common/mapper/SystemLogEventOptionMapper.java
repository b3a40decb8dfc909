/*
 * Gives SystemLogEventOption rows the standard MyBatis-Plus CRUD and declares no queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.system.event.SystemLogEventOption;

public interface SystemLogEventOptionMapper extends BaseMapper<SystemLogEventOption> {

}
