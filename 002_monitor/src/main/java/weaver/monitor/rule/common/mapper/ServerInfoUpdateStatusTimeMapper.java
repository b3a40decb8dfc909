/*
 * Inherited MyBatis-Plus CRUD for ServerInfoUpdateStatusTime rows, with no added statements.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.ServerInfoUpdateStatusTime;

public interface ServerInfoUpdateStatusTimeMapper extends BaseMapper<ServerInfoUpdateStatusTime> {
}
