/*
 * MyBatis-Plus mapper for ESThreadPoolData that adds per-server date-range queries, a per-server
 * listing, a single insert and a full clear of stored rows.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import weaver.monitor.rule.common.entity.ESThreadPoolData;

public interface ESThreadPoolDataMapper extends BaseMapper<ESThreadPoolData> {
    List<ESThreadPoolData> queryESThreadPoolByDate(String serverId, String startDate, String endDate);
    List<ESThreadPoolData> queryAll(String serverId);
    int add(ESThreadPoolData threadPoolData);
    void clearAll();
}
