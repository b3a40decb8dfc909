/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for AppStatus.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.AppStatus;

public interface AppStatusMapper extends BaseMapper<AppStatus> {
}
