/*
 * MyBatis-Plus mapper for ESSearchData that adds per-server date-range queries, a per-server
 * listing, a single insert and a full clear of all rows.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import weaver.monitor.rule.common.entity.ESSearchData;

public interface ESSearchDataMapper extends BaseMapper<ESSearchData> {
    List<ESSearchData> queryESSearchByDate(String serverId, String startDate, String endDate);
    List<ESSearchData> queryAll(String serverId);
    int add(ESSearchData searchData);
    void clearAll();
}
