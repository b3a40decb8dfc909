/*
 * Adds three warning-message queries to the MyBatis-Plus base mapper, with each argument bound
 * under its @Param name, so renaming an argument means renaming it in the mapped SQL statement
 * too.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import weaver.monitor.rule.common.entity.warn.WarningMessage;

/**
 * <p>
 * 指标预警 Mapper 接口
 * </p>
 *
 */
public interface WarningMessageMapper extends BaseMapper<WarningMessage> {

    Date queryStartWarnTime(@Param("serverId")String serverId,@Param("msgTypes")List<String> msgTypes,@Param("timeIntervalThreshold")Integer timeIntervalThreshold);


    List<WarningMessage> queryFirstByServerIdAndDateGroupByMsgType(@Param("serverId") String serverId, @Param("date") String date);

    List<WarningMessage>  queryFirstByIpAndDateGroupByMsgType(@Param("ip")String ip, @Param("date") String date);
}
