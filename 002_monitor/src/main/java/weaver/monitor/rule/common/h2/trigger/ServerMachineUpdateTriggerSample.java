/*
 * H2 update trigger that keeps the ServerInfo store in step with an updated server row. After the
 * same required-column checks as the insert trigger, it counts ServerInfo rows whose id equals the
 * old row's id. With no match it inserts a full record marked installed; otherwise it updates by
 * server id with a record built the same way but without the installed flag. Every store call goes
 * through a helper that picks the container or plain mapper by the deployment mode at call time.
 */
package weaver.monitor.rule.common.h2.trigger;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.api.Trigger;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoContainerMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class ServerMachineUpdateTriggerSample  implements Trigger {

    private static final Logger logger = Logger.getLogger(ServerMachineUpdateTriggerSample.class);

   // Looked up at the first fire: H2 creates the trigger when it opens the database, before the context is up.
   private ServerInfoMapper serverInfoMapper;
    /**
     * This field is assigned in the same branch as serverInfoMapper, so one null check guards
     * both.
     */
    private ServerInfoContainerMapper serverInfoContainerMapper;
    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException {
        // Only logs the table name; the mappers are fetched later, in fire.
        logger.info("初始化触发器-ServerMachineUpdateTriggerSample,{}",tableName);
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        try {
            if (serverInfoMapper == null) {
                serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
                serverInfoContainerMapper = SpringContextUtil.getBean(ServerInfoContainerMapper.class);
            }
            // The required columns match the insert trigger: 0 to 4, 8, 10, 14 and 16.
            for (int i = 0; i < 17; i++) {
                if (newRow[i] == null) {
                    switch (i) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 8:
                        case 10:
                        case 14:
                        case 16:
                            // Unlike the insert trigger, this returns silently, with nothing
                            // logged, when a required column is null.
                            return;
                        default:
                            break;
                    }
                }
            }
            QueryWrapper<ServerInfo> queryWrapper = new QueryWrapper<>();
            // The lookup matches the old row's id, while the records built below carry the new
            // row's column 0.
            queryWrapper.eq("id", oldRow[0]);
            Long count = selectCount(queryWrapper);
            // Column 3 is the machine id. The machine's name decides the master-node flag.
            String machineName = MachineInfoManager.getInstance().getMachineInfoById(newRow[3].toString()).getMachineName();
            MachineInfo machineInfo = new MachineInfo();
            machineInfo.setId(newRow[3].toString());
            ServerInfo.ServerInfoBuilder serverInfoBuilder = new ServerInfo.ServerInfoBuilder();
            // No ServerInfo row exists yet for this server, so a full record is built, marked
            // installed and inserted.
            if (count == 0) {
                ServerInfo serverInfo = serverInfoBuilder
                        .ID(newRow[0].toString())
                        .machineInfo(machineInfo)
                        .serverName(newRow[2].toString())
                        .servertype(newRow[1].toString())
                        .serverport(newRow[10].toString())
                        .serverDir(newRow[14].toString())
                        .startServerSh(newRow[14].toString() + CmdPathHelper.getStartSh())
                        .startServerShDir(newRow[14].toString() + CmdPathHelper.getCmdPath())
                        .stopServerSh(newRow[14].toString() + CmdPathHelper.getStopSh())
                        .stopServerShDir(newRow[14].toString() + CmdPathHelper.getCmdPath())
                        .enable("0".equals(newRow[8].toString()) && "1".equals(newRow[16].toString()) && "4".equals(newRow[4].toString()) ? "1" : "0")
                        .installStatus(Integer.parseInt(newRow[4].toString()))
                        .isInstalled(1)
                        .isMasterNode("运维平台主节点".equals(machineName) ? 1 : 0)
                        .build();
                add(serverInfo);
            } else {
                // A row already exists. The same fields are built as in the insert branch, except
                // isInstalled, which is never set on this builder.
                ServerInfo serverInfo = serverInfoBuilder
                        .ID(newRow[0].toString())
                        .machineInfo(machineInfo)
                        .serverName(newRow[2].toString())
                        .servertype(newRow[1].toString())
                        .serverport(newRow[10].toString())
                        .serverDir(newRow[14].toString())
                        .startServerSh(newRow[14].toString() + CmdPathHelper.getStartSh())
                        .startServerShDir(newRow[14].toString() + CmdPathHelper.getCmdPath())
                        .stopServerSh(newRow[14].toString() + CmdPathHelper.getStopSh())
                        .stopServerShDir(newRow[14].toString() + CmdPathHelper.getCmdPath())
                        .enable("0".equals(newRow[8].toString()) && "1".equals(newRow[16].toString()) && "4".equals(newRow[4].toString()) ? "1" : "0")
                        .installStatus(Integer.parseInt(newRow[4].toString()))
                        .isMasterNode("运维平台主节点".equals(machineName) ? 1 : 0)
                        .build();
                updateByServerId(serverInfo);
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the update that fired the trigger is never
            // rolled back by this trigger.
            e.printStackTrace();
        }
    }

    /**
     * The trigger holds no resources, so close and remove have nothing to release.
     */
    @Override
    public void close() throws SQLException {

    }

    @Override
    public void remove() throws SQLException {

    }

    /**
     * Runs the same ServerInfo query against whichever mapper the current deployment mode selects.
     */
    private Long selectCount(QueryWrapper<ServerInfo> queryWrapper) {
        return ContainerUtil.isNewContainerDeploy() ? serverInfoContainerMapper.selectCount(queryWrapper):serverInfoMapper.selectCount(queryWrapper);
    }

    /**
     * Inserts through the container mapper under the new container deployment; otherwise through
     * the plain mapper.
     */
    private void add(ServerInfo serverInfo) {
        if(ContainerUtil.isNewContainerDeploy()){
            serverInfoContainerMapper.add(serverInfo);
        }else{
            serverInfoMapper.add(serverInfo);
        }
    }

    /**
     * Updates through the mapper chosen by the deployment mode, which is checked on each call.
     */
    private void updateByServerId(ServerInfo serverInfo) {
        if(ContainerUtil.isNewContainerDeploy()){
            serverInfoContainerMapper.updateByServerId(serverInfo);
        }else{
            serverInfoMapper.updateByServerId(serverInfo);
        }
    }
}
