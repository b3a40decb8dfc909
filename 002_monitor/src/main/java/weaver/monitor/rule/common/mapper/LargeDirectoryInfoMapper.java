/*
 * Provides the inherited MyBatis-Plus insert, select, update and delete methods for
 * LargeDirectoryInfo records, with nothing added.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.LargeDirectoryInfo;

public interface LargeDirectoryInfoMapper extends BaseMapper<LargeDirectoryInfo> {
}
