/*
 * Offers only the inherited MyBatis-Plus CRUD methods for LargeFileStatisticsInfo records and
 * declares no extra queries.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.LargeFileStatisticsInfo;

public interface LargeFileStatisticsInfoMapper extends BaseMapper<LargeFileStatisticsInfo> {
}
