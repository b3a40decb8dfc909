/*
 * Adds one annotated update to the inherited CRUD set: for the given ip it sets isDeleted to NULL
 * on every matching machine_info row, not just one.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

import weaver.monitor.rule.common.entity.MachineInfo;

public interface MachineInfoMapper extends BaseMapper<MachineInfo> {
    //此处可以调BaseMapper的提供的方法
    @Update("update machine_info set isDeleted =null where ip=#{ip}")
    void updateByIp(@Param("ip") String ip);
}
