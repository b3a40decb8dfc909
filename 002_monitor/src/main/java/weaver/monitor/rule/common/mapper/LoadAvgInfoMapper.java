/*
 * Gives LoadAvgInfo records the standard MyBatis-Plus CRUD methods, with no queries of its own.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.LoadAvgInfo;

public interface LoadAvgInfoMapper extends BaseMapper<LoadAvgInfo> {
}
