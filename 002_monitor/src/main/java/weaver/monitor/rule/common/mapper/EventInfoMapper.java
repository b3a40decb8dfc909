/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for EventInfo.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.db.EventInfo;

public interface EventInfoMapper extends BaseMapper<EventInfo> {
}
