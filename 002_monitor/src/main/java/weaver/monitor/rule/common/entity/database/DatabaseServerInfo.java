/*
 * Entity for the server_info_database table that holds one monitored database server's settings
 * and status. Fields marked exist = false are not stored and are filled at runtime. Setting the
 * status through its setter also rebuilds the allowed operations in dbOps. Machine details are
 * loaded from MachineInfoManager by machineId on first access and then cached.
 * Database-to-server-name links are merged per database into comma-separated name sets.
 */
package weaver.monitor.rule.common.entity.database;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.DBDeployType;
import weaver.monitor.rule.common.constant.DbOperation;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.vo.output.DBServerNames;
import weaver.monitor.vo.output.check.MachineConnectDbStatus;

/**
 * 数据库相关信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@TableName("server_info_database")
public class DatabaseServerInfo {

    private String id;
    /**
     * 机器id
     */
    private String machineId;

    /**
     * Not stored; getMachineInfo fills and caches it.
     */
    @TableField(exist = false)
    private MachineInfo machineInfo;
    /**
     *  数据库存放目录
     */
    private String serverDir;

    /**
     * 关联Server
     */
    @TableField(exist = false)
    @Builder.Default
    private List<ServerInfo> connectServerInfos = new ArrayList<>();
    /**
     * 关联的数据库servername
     */
    @TableField(exist = false)
    @Builder.Default
    private List<DBServerNames> dbServerNames = new ArrayList<>();

    /**
     * 连接状态检测列表
     */
    @TableField(exist = false)
    @Builder.Default
    private List<MachineConnectDbStatus> machineConnectDbStatuses = new ArrayList<>();

    /**
     * 监控状态
     */
    @Builder.Default
    private Integer monitorstatus = 1;

    /**
     * 数据库名称server_name\serverName
     */
    private String serverName;

    /**
     * 显示名称
     */
    private String showName;
    /**
     * 端口
     */
    private String serverport;

    /**
     * 状态
     */
    private Integer serverstatus;

    /**
     * 数据库类型
     */
    private String dbType;

    /**
     * 数据库部署类型
     */
    private DBDeployType deployType;

    /**
     * 是否与监控库在同一台机器
     */
    private Boolean sameWithMonitorDb;

    /**
     * 监控是否启用
     */
    @Builder.Default
    private Integer enable = 1;

    /**
     * 动作
     */
    @TableField(exist = false)
    @Builder.Default
    private List<DbOperation> dbOps = new ArrayList<>();

    /**
     * 创建时间
     */
    @TableField(value = "create_time", fill = FieldFill.INSERT)
    private Date createTime;


    /**
     * 更新时间
     */
    @TableField(value = "update_time", fill = FieldFill.INSERT_UPDATE)
    private Date updateTime;

    /**
     * The status must not be null, because equals is called on it. dbOps is only recomputed here:
     * the Lombok builder and the all-args constructor assign the field directly, so dbOps keeps
     * its default there.
     */
    public void setServerstatus(Integer serverstatus) {
        this.serverstatus = serverstatus;
        if (serverstatus.equals(600) || serverstatus.equals(500) || serverstatus.equals(800)
                || serverstatus.equals(501)) {
            // For example, a status of 600 offers only STOP.
            dbOps = CollectionUtil.newArrayList(DbOperation.STOP);
        } else if (serverstatus.equals(100)) {
            // A status of 100 offers only START.
            dbOps = CollectionUtil.newArrayList(DbOperation.START);
        } else if (serverstatus.equals(-1) || serverstatus.equals(300) || serverstatus.equals(200)) {
            // Statuses -1, 300 and 200 offer no operation.
            dbOps = new ArrayList<>();
        } else {
            // Any other status, for example 400, offers both START and STOP.
            dbOps = CollectionUtil.newArrayList(DbOperation.START, DbOperation.STOP);
        }
    }

    public MachineInfo getMachineInfo() {
        if (machineInfo != null) {
            return machineInfo;
        }
        // If the lookup returns null, nothing is cached, so the next call looks it up again.
        machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machineInfo;
    }

    public void addConnectServer(ServerInfo serverInfo) {
        this.connectServerInfos.add(serverInfo);
    }

    public void addDbServerNames(String dbName, String serverName) {
        if (dbServerNames == null) {
            dbServerNames = new ArrayList<>();
        }
        // Entries are matched by database name, and each stored dbName must be non-null for equals
        // to work. The first match is updated and the method returns.
        for (DBServerNames dbServerName : dbServerNames) {
            if (dbServerName.getDbName().equals(dbName)) {
                if (dbServerName.getServerNames() == null) {
                    dbServerName.setServerNames(serverName);
                } else {
                    // Names are de-duplicated through a set, so adding "b" to "a,b" leaves two
                    // names. The joined order follows the HashSet, not the order in which names
                    // were added.
                    Set<String> serverNames = new HashSet<>(Arrays.asList(dbServerName.getServerNames().split(",")));
                    serverNames.add(serverName);
                    dbServerName.setServerNames(String.join(",", serverNames));
                }
                return;
            }
        }
        // No entry exists for this database yet, so one is created with this single server name.
        dbServerNames.add(DBServerNames.builder().dbName(dbName).serverNames(serverName).build());
    }
}
