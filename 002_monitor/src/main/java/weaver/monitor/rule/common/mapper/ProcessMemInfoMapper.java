/*
 * Exposes the standard MyBatis-Plus CRUD methods for ProcessMemInfo records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.ProcessMemInfo;

public interface ProcessMemInfoMapper extends BaseMapper<ProcessMemInfo> {
}
