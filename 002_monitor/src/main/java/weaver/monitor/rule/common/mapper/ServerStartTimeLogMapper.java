/*
 * Gives ServerStartTimeLog rows the standard MyBatis-Plus CRUD and declares nothing else.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.serviceOp.ServerStartTimeLog;

public interface ServerStartTimeLogMapper extends BaseMapper<ServerStartTimeLog> {
}
