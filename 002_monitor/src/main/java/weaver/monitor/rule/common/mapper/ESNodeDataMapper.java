/*
 * MyBatis-Plus mapper for ESNodeData that adds per-server date-range queries, a per-server
 * listing, a single insert and a full clear.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import weaver.monitor.rule.common.entity.ESNodeData;

public interface ESNodeDataMapper extends BaseMapper<ESNodeData> {
    List<ESNodeData> queryESNodeByDate(String serverId, String startDate, String endDate);
    List<ESNodeData> queryAll(String serverId);
    int add(ESNodeData nodeData);
    void clearAll();

}
