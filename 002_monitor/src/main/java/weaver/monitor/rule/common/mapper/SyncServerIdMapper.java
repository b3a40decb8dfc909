/*
 * Reads and writes sync_serverid data as raw Maps through queryAll, deleteByIpPort and add, next
 * to the generic CRUD.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

@TableName("sync_serverid")
public interface SyncServerIdMapper extends BaseMapper<Map> {
    List<Map> queryAll();

    int deleteByIpPort(String ipPort);

    int add(String ip, String serviceId);
}
