/*
 * Offers the standard MyBatis-Plus CRUD methods for PortInfo records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.PortInfo;

public interface PortInfoMapper extends BaseMapper<PortInfo> {
}
