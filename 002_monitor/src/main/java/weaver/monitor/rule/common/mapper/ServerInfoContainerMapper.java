/*
 * Gives data access to ServerInfo records. MyBatis-Plus supplies the generic CRUD, and the
 * declared methods add lookups by ip, machine, name, type, attach and id, status, install and port
 * updates, bulk removals, trigger creation and removal, and two paged searches. Each method
 * without a SQL annotation is bound by MyBatis to a mapped statement whose id is the method name,
 * so a call fails if no such statement is registered.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.ServerInfo;

public interface ServerInfoContainerMapper extends BaseMapper<ServerInfo> {
    List<ServerInfo> queryAll();

    /**
     * Returns the affected-row count MyBatis reports for the insert, so 0 means that no row was
     * written.
     */
    int add(ServerInfo server);

    List<ServerInfo> getServerInfosByIp(String ip);

    List<ServerInfo> getServerInfosByMachineId(String machineId);


    List<ServerInfo> getServerInfosByMachineName(String machineName);

    List<ServerInfo> getServerInfoByName(String name);

    List<ServerInfo> getServerInfosLikeIp(String ip);

    List<ServerInfo> getServerInfosByServerName(String serverName);

    List<ServerInfo> getServerInfosLikeServerName(String serverName);

    List<ServerInfo> getServerInfosByType(String type);

    List<ServerInfo> getServerInfosByAttach(Integer attach);

    List<ServerInfo> getServerInfosByIpPortServerName(String ip, String port, String serverName);

    /**
     * Both id lookups return a List, so an unmatched id gives an empty list, and callers must
     * decide what to do if more than one row comes back.
     */
    List<ServerInfo> getServerInfosByID(String id);

    List<ServerInfo> getByID(String id);

    int updateServerStatus(ServerInfo server);

    int removeServerInfoByID(String id);

    /**
     * The void removals, including clearAll, report no row count, so a caller learns only that no
     * exception was raised.
     */
    void removeServerInfosByIp(String ip);

    void clearAll();

    int updateByIpPortServerName(ServerInfo server);

    int updateInstallStatus(ServerInfo server);

    /**
     * The arguments are un-annotated, so the statement sees port as the first positional parameter
     * and id as the second.
     */
    int updateServerPortById(Integer port, String id);

    List<ServerInfo> getServerInfosByWarnId(String workId);

    /**
     * The trigger methods run DDL and return nothing, so a failure surfaces only as an exception.
     */
    void deleteUpdateTrigger();

    void deleteUpdateContainerTrigger();

    void createUpdateTrigger();

    void createUpdateContainerTrigger();

    void createInsertContainerTrigger();

    void deleteInsertTrigger();

    void deleteInsertContainerTrigger();

    void createInsertTrigger();

    void updateByServerId(ServerInfo serverInfo);

    void dropServerInfoTrigger();

    void createUpdateServerInfoTrigger();

    @Select("")
    List<ServerInfo> selectListForMq();

    /**
     * 通过类型、关键字、状态查询分页
     *
     * @param page
     * @param type
     * @param status
     * @param keywords
     * @return
     */
    IPage<ServerInfo> getByTypeAndKeywordAndStatusForPage(Page<ServerInfo> page,
                                                          @Param("type") String type,
                                                          @Param("status") Integer status,
                                                          @Param("keywords") List<String> keywords,
                                                          @Param("cold") Integer cold,
                                                          @Param("attach") Integer attach,
                                                          @Param("roleId") Long roleId,
                                                          @Param("serverId") String serverId);

    /**
     * 关键字、状态分页查询
     *
     * @param page
     * @param status
     * @param keywords
     * @return
     */
    IPage<ServerInfo> getByKeywordAndStatusForPage(Page<ServerInfo> page,
                                                   @Param("status") Integer status,
                                                   @Param("keywords") List<String> keywords);

    /**
     * 通过服务名称查询服务信息
     * @param serverName
     * @return
     */
    List<ServerInfo> getServerInfoByServerNameOrServerInclude(@Param("serverName") String serverName);

}
