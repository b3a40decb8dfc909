/*
 * Provides the standard MyBatis-Plus CRUD methods for MonitorIpReq records and nothing else.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorIpReq;

public interface MonitorIpReqMapper extends BaseMapper<MonitorIpReq> {

}
