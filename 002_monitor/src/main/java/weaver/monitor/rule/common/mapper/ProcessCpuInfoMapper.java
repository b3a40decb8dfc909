/*
 * Provides only the inherited MyBatis-Plus CRUD methods for ProcessCpuInfo records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.ProcessCpuInfo;

public interface ProcessCpuInfoMapper extends BaseMapper<ProcessCpuInfo> {
}
