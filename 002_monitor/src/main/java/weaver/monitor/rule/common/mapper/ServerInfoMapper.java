/*
 * Central data access for ServerInfo records. Beyond the generic MyBatis-Plus CRUD, it looks up
 * current and history rows by ip, machine, name, server id, creation time and container-deploy
 * values, updates status, pid, install state and port, removes rows, creates and drops triggers,
 * including XC variants, and runs two paged searches. Each method without a SQL annotation must
 * have a same-named mapped statement, or MyBatis raises an error when the method is called.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.ServerInfo;

public interface ServerInfoMapper extends BaseMapper<ServerInfo> {

    List<ServerInfo> queryAll();

    /**
     * Returns the insert's affected-row count, where 0 means that nothing was stored.
     */
    int add(ServerInfo server);

    List<ServerInfo> getServerInfosByIp(String ip);

    List<ServerInfo> getServerInfosByMachineId(String machineId);

    List<ServerInfo> getServerInfosByMachineName(String machineName);

    List<ServerInfo> getServerInfosByMachineNameAndServerName(String machineName, String serverName);

    List<ServerInfo> getHistoryServerInfosByMachineName(String machineName);

    List<ServerInfo> getHistoryServerInfosByMachineNameAndDel(@Param("machineName") String machineName,@Param("startDelTime") Date startDelTime,@Param("endDelTime") Date endDelTime);

    List<ServerInfo> getHistoryServerByServerid(String serverId);

    List<ServerInfo> getServerInfoByName(String name);

    /**
     * Three un-annotated arguments are exposed to the statement by position, so the order
     * serverName, ip, port must match what the statement expects.
     */
    List<ServerInfo> getServerInfoForServerName(String serverName, String ip, String port);

    /**
     * Both time bounds are plain Strings, so their format must match what the statement compares
     * against.
     */
    List<ServerInfo> getServerInfoForCreateTime(String createTimeStart, String createTimeEnd);

    List<ServerInfo> getServerInfosLikeIp(String ip);

    List<ServerInfo> getServerInfosByServerName(String serverName);

    List<ServerInfo> getServerInfosLikeServerName(String serverName);


    List<ServerInfo> getServerInfosByContainerDeploy(Integer containerDeploy);

    List<ServerInfo> getServerInfosInContainerDeploys(Integer... containerDeploy);

    List<ServerInfo> getServerInfosByType(String type);

    List<ServerInfo> getServerInfosByAttach(Integer attach);

    List<ServerInfo> getServerInfosByIpPortServerName(String ip, String port, String serverName);

    /**
     * Both id lookups return a List, so a missing id gives an empty list rather than null.
     */
    List<ServerInfo> getServerInfosByID(String id);

    List<ServerInfo> getByID(String id);

    int updateServerStatus(ServerInfo server);

    /**
     * Returns the number of rows updated, so 0 means that no row matched the given ServerInfo.
     */
    int updatePid(ServerInfo server);

    int removeServerInfoByID(String id);

    /**
     * The void removals and clearAll give no row count back, so only an exception signals a
     * problem.
     */
    void removeServerInfosByIp(String ip);

    void clearAll();

    int updateByIpPortServerName(ServerInfo server);

    int updateInstallStatus(ServerInfo server);

    /**
     * The un-annotated arguments are positional, with port first and id second.
     */
    int updateServerPortById(Integer port, String id);

    List<ServerInfo> getServerInfosByWarnId(String workId);

    /**
     * The trigger DDL methods return nothing, so a failure shows up only as an exception.
     */
    void deleteUpdateTrigger();

    void deleteUpdateContainerTrigger();

    void createUpdateTrigger();

    /**
     * The XC variants are separate statements from createUpdateTrigger and createInsertTrigger, so
     * choosing one variant does not run the other.
     */
    void createUpdateTriggerForXC();

    void createUpdateContainerTrigger();

    void createInsertContainerTrigger();

    void deleteInsertTrigger();

    void deleteInsertContainerTrigger();

    void createInsertTrigger();

    void createInsertTriggerForXC();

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

    List<ServerInfo> getHistoryServerByNameAndDel(@Param("serverName") String serverName,@Param("startDelTime") Date startDelTime,@Param("endDelTime") Date endDelTime);
}
