/*
 * Accesses ServerCpuData rows and adds a lookup of one server's newest row to the generic CRUD.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.ServerCpuData;

public interface ServerCpuDateMapper extends BaseMapper<ServerCpuData> {

    /**
     * Sorting by create_time descending with limit 1 gives at most one row, so an unknown serverId
     * yields an empty list rather than null.
     */
    @Select(" select * from server_cpu_data where server_id =#{serverId}  order by create_time desc limit 1 ")
    List<ServerCpuData> selectCpu(@Param("serverId") String serverId);
}
