/*
 * H2 insert trigger that copies a newly inserted server row into the ServerInfo store. fire checks
 * that the required columns of the new row are present and looks up the machine name. It then
 * derives script paths through CmdPathHelper and computes an enable flag and a master-node flag.
 * It writes the record through one of two mappers, chosen at each call by the deployment mode. Any
 * failure is swallowed, so the insert itself is never blocked.
 */
package weaver.monitor.rule.common.h2.trigger;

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

public class ServerMachineInsertTriggerSample  implements Trigger {

    private static final Logger logger = Logger.getLogger(ServerMachineInsertTriggerSample.class);

   // Looked up at the first fire: H2 creates the trigger when it opens the database, before the context is up.
   private ServerInfoMapper serverInfoMapper;
    /**
     * This field is set together with serverInfoMapper, so the null check on that field alone
     * covers both.
     */
    private ServerInfoContainerMapper serverInfoContainerMapper;

    /**
     * Only logs the table the trigger is attached to; no state is prepared here.
     */
    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException {
        logger.info("初始化触发器-ServerMachineInsertTriggerSample,{}",tableName);
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        try {
            if (serverInfoMapper == null) {
                serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
                serverInfoContainerMapper = SpringContextUtil.getBean(ServerInfoContainerMapper.class);
            }
            // Columns 0 to 4, 8, 10, 14 and 16 are read with toString below. The first of them
            // found null logs its index and skips the row. The other columns may be null.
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
                            logger.error("ServerMachineInsertTriggerSample error!,{}", i);
                            return;
                        default:
                            break;
                    }
                }
            }
            // Column 3 is the machine id. The machine's name decides the master-node flag below.
            String machineName = MachineInfoManager.getInstance().getMachineInfoById(newRow[3].toString()).getMachineName();
            MachineInfo machineInfo = new MachineInfo();
            machineInfo.setId(newRow[3].toString());
            ServerInfo.ServerInfoBuilder serverInfoBuilder = new ServerInfo.ServerInfoBuilder();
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
        } catch (Exception e) {
            // Errors are printed and not rethrown, so the statement that fired the trigger still
            // succeeds even when no ServerInfo row is written.
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws SQLException {

    }

    @Override
    public void remove() throws SQLException {

    }
    /**
     * Checks the deployment mode on every call and sends the record to the container mapper or the
     * plain mapper.
     */
    private void add(ServerInfo serverInfo) {
        if(ContainerUtil.isNewContainerDeploy()){
            serverInfoContainerMapper.add(serverInfo);
        }else{
            serverInfoMapper.add(serverInfo);
        }
    }

}
