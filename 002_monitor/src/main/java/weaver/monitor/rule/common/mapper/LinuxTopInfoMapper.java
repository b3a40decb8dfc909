/*
 * Exposes the inherited MyBatis-Plus CRUD operations for LinuxTopInfo records and nothing beyond
 * them.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.LinuxTopInfo;

public interface LinuxTopInfoMapper extends BaseMapper<LinuxTopInfo> {
}
