/*
 * MyBatis-Plus mapper for ESJvmData that adds per-server date-range queries, a per-server listing,
 * a single insert and a full clear.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import weaver.monitor.rule.common.entity.ESJvmData;

public interface ESJvmDataMapper  extends BaseMapper<ESJvmData> {

    List<ESJvmData> queryESJvmByDate(String serverId, String startDate, String endDate);
    List<ESJvmData> queryAll(String serverId);
    int add(ESJvmData jvmData);
    void clearAll();
}
