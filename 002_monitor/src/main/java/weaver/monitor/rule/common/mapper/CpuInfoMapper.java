/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for CpuInfo.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.CpuInfo;

public interface CpuInfoMapper extends BaseMapper<CpuInfo> {
}
