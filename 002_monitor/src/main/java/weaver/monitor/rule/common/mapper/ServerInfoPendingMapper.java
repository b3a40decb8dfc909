/*
 * Data access for ServerInfoPending rows. It adds to the generic MyBatis-Plus CRUD lookups by ip,
 * name, type, attach, warn id and id, status, install and port updates, removals, and creation of
 * update and insert triggers. Each declared method needs a mapped statement with the same name, or
 * MyBatis fails when it is called.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import weaver.monitor.rule.common.entity.check.ServerInfoPending;

public interface ServerInfoPendingMapper extends BaseMapper<ServerInfoPending> {
    List<ServerInfoPending> queryAll();

    /**
     * Returns the affected-row count, where 0 means that no pending row was inserted.
     */
    int add(ServerInfoPending server);

    List<ServerInfoPending> getServerInfoPendingsByIp(String ip);

    List<ServerInfoPending> getServerInfoPendingByName(String name);

    List<ServerInfoPending> getServerInfoPendingsLikeIp(String ip);

    List<ServerInfoPending> getServerInfoPendingsByServerName(String serverName);

    List<ServerInfoPending> getServerInfoPendingsLikeServerName(String serverName);

    List<ServerInfoPending> getServerInfoPendingsByType(String type);

    List<ServerInfoPending> getServerInfoPendingsByAttach(Integer attach);

    List<ServerInfoPending> getServerInfoPendingsByIpPortServerName(String ip, String port, String serverName);

    /**
     * Id lookups return a List, so an absent id yields an empty list.
     */
    List<ServerInfoPending> getServerInfoPendingsByID(String id);

    List<ServerInfoPending> getByID(String id);

    int updateServerStatus(ServerInfoPending server);

    int removeServerInfoPendingByID(String id);

    void removeServerInfoPendingsByIp(String ip);

    void clearAll();

    int updateByIpPortServerName(ServerInfoPending server);

    int updateInstallStatus(ServerInfoPending server);

    /**
     * The un-annotated arguments are positional, with port first and id second.
     */
    int updateServerPortById(Integer port, String id);

    List<ServerInfoPending> getServerInfoPendingsByWarnId(String workId);

    /**
     * The trigger creators return nothing, so success is known only by the absence of an
     * exception.
     */
    void createUpdateTrigger();

    void createInsertTrigger();

    void updateByServerId(ServerInfoPending serverInfoPending);
}
