/*
 * MyBatis-Plus mapper for ESIndexData that adds per-server date-range queries, a per-server
 * listing, a single insert and a full clear.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import weaver.monitor.rule.common.entity.ESIndexData;

public interface ESIndexDataMapper extends BaseMapper<ESIndexData> {


    List<ESIndexData> queryESIndexByDate(String serverId, String startDate, String endDate);
    List<ESIndexData> queryAll(String serverId);
    int add(ESIndexData indexData);
    void clearAll();
}
