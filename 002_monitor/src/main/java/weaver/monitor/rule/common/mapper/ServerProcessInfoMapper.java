/*
 * Inherited MyBatis-Plus CRUD for ServerProcessInfo rows, with no custom queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.ServerProcessInfo;

public interface ServerProcessInfoMapper extends BaseMapper<ServerProcessInfo> {
}
