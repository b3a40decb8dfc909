/*
 * Stores and reads ServerDeleted rows through generic MyBatis-Plus operations alone.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.log.ServerDeleted;

public interface ServerDeletedLogMapper extends BaseMapper<ServerDeleted> {
}
