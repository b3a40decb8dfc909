/*
 * Holds one monitored service's configuration and live state: where it runs, its port and scripts,
 * its database settings, its status codes and its start timing. The front end gets it through
 * Jackson, which skips the deployment-only fields named in the ignore list, while toString uses
 * fastjson, which does not read that list. The nested builder collects the fields found by a scan;
 * build() fills in the machine record through MachineInfoManager when the IP is missing and then
 * derives serverUrl from the IP and port. setMonitorstatus also writes to a static map that every
 * instance shares, keyed by machine ID.
 */
package weaver.monitor.rule.common.entity;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.baomidou.mybatisplus.annotation.TableField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PermissionVO;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.vo.dto.ImServerStatusVO;
import weaver.monitor.vo.output.check.CheckAccessResult;
import weaver.monitor.vo.output.check.CheckDbResult;

/**
 * 服务信息实体类，包含服务的配置信息、运行状态、启动时长、数据库连接信息等
 */
@JsonIgnoreProperties(value = {"pid", "wPid", "depServerInfos", "rootdir", "serverDir", "serverConfs",
                               "javaPath", "scanGroupName", "startServerSh", "startServerShDir",
                               "stopServerSh", "stopServerShDir", "sysServerName", "serverUrl",
                               "dev", "clientId", "sortOrder"})
public class ServerInfo extends PermissionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 探测状态-正常
     */
    public static final int MONITOR_STATUS_NORMAL = 1;
    /**
     * 探测状态-丢失
     */
    public static final int MONITOR_STATUS_LOST = 0;

    // Codes -1 through 7 each get a fixed display text in parseStatus; CHECK_ERR (8) and
    // STATUS_OTHER (101) have no text there and come back as their own number.
    public static final int STATUS_DEFAULT = -1;//正在检测服务状态

    public static final int STATUS_STOP = 1;//服务未启动

    public static final int STATUS_STOPPING = 2;//服务停止中

    public static final int STATUS_STARTING = 3;//服务启动中

    public static final int STATUS_CHECKING = 4;//服务正在检查状态中

    public static final int STATUS_LOSE = 5;//进程已存在，但无法访问

    public static final int STATUS_START = 6;//服务器正常

    public static final int STATUS_START_FAILED = 7; //启动失败

    // parseStatus has no branch for this code, so a service in this state shows "8" wherever
    // parseStatus builds its label.
    public static final int CHECK_ERR = 8; //检测失败

    // parseStatus has no branch for this code, so it is shown as the plain text "101".
    public static final int STATUS_OTHER = 101;//其他的状态

    // One map for the whole JVM, shared by every ServerInfo and every thread, which is why it is a
    // ConcurrentHashMap. Only setMonitorstatus fills it, and only for E10_MICRO services whose
    // name does not contain weaver-im. Entries are keyed by machine ID, so two such services on
    // one machine overwrite each other and the last call wins. ConcurrentHashMap refuses null
    // values, so a null monitorstatus that reaches the put throws NullPointerException.
    public static ConcurrentHashMap<String, Integer> httpLoseCache = new ConcurrentHashMap<>();

    /**
     * ID，唯一标识
     */
    private String  id;

    /**
     * 父服务端ID
     */
    private Integer pid;

    /**
     * 父服务端ID（多个时以逗号分割）
     */
    private String  wPid;

    /**
     * 开发标记
     */
    private String dev;

    /**
     * 服务端数据ID
     */
    private String  dataId;

    /**
     * 所属服务器信息
     */
    private MachineInfo machineInfo;

    /**
     * 依赖的子服务信息列表
     */
    private List<ServerInfo> depServerInfos;

    /**
     * 集群服务列表
     */
    private List<ServerInfo> colonyServer;

    /**
     * 服务探测状态，对应MONITOR_STATUS_NORMAL和MONITOR_STATUS_LOST
     */
    private Integer monitorstatus ; //服务探测状态

    /**
     * 服务归属信息
     */
    private Integer  attach;

    /**
     * 服务名称（关键字，如“s20220923”、“log”等）
     */
    private String  serverName;    //服务名称(关键字）  like  log  、s20220923

    /**
     * 服务展示名称，用于前端页面展示
     */
    private String  showName;    //服务展示名称
    // Unlike dbUser, dbUrl and dbPort, this field takes no part in equals or hashCode, so two
    // servers that differ only in dbPass compare equal.
    private String  dbPass;
    // Both setColony and setIsColony write this field, so bean binding by either property name
    // ends up here.
    private Boolean isColony;
    private String  moduleName;
    private String  serverDesc;
    private String  assemblageFlag;
    private String  upgradeTime;
    private String  updateTime;
    private String  midName;
    private String  xmx;
    private String  xms;
    private String  dbPort;
    private String  dbUrl;
    private String  dbUser;
    /**
     * 服务类型（如“ecology”、“log”等）
     */
    private String  servertype;
    // Compared in equals and hashCode, so changing it changes the hash of an instance that is
    // already stored in a hashed collection.
    private String  password;
    /**
     * 运行方式（如“Docker”等）
     */
    private String  runType;
    /**
     * 服务端口（如“8080”、“9090”等）
     */
    private String  serverport;
    private String  installPath;
    /**
     * 服务访问地址（如“http://xxx:8080”等）
     */
    private String  serverUrl;
    private String  serverForUrl;
    /**
     * 服务状态（对应STATUS_*常量）
     */
    private Integer serverstatus;   //服务状态
    /**
     * 前端展示状态
     */
    private String showStatus;
    /**
     * 服务部署根目录（如“/opt/weaver”等）
     */
    private String  rootdir;
    /**
     * 服务配置文件目录（如“/opt/weaver/conf”等）
     */
    private String  serverDir;
    /**
     * 服务配置文件列表（逗号分割的配置文件名称）
     */
    private String  serverConfs; //服务配置文件列表（如server_47b3.conf,hr_47b3.conf,spacesearch_47b3.conf等）
    // The builder can fill this list and it is stored by reference, not copied, so a list later
    // changed through the builder or the caller shows up here too.
    private List<ConnectionDb> connectionDbs;
    /**
     * Java路径（如“/usr/local/jdk1.8/bin”等）
     */
    private String  javaPath;       //java路径
    /**
     * 是否为主节点（1：是，0：否）
     */
    private Integer isMasterNode;
    // Listed in the Jackson ignore set, so it never reaches the front end through Jackson, though
    // fastjson output from toString still includes it.
    private String  scanGroupName;
    /**
     * 服务启动脚本文件名称（如“start.sh”、“start.bat”等）
     */
    private String  startServerSh;
    /**
     * 服务启动脚本目录（如“/opt/weaver/bak”等）
     */
    private String  startServerShDir;
    /**
     * 服务停止脚本文件名称（如“stop.sh”、“stop.bat”等）
     */
    private String  stopServerSh;
    /**
     * 服务停止脚本目录（如“/opt/weaver/bak”等）
     */
    private String  stopServerShDir;
    /**
     * 排序值，用于服务列表排序
     */
    private String  sortOrder;
    // Kept as free text rather than a flag; nothing in this class reads it beyond the getter,
    // setter and equality.
    private String  enable;
    private Integer installStatus;        //服务安装状态
    private Integer isInstalled;         //服务录入状态
    // Not compared in equals or hashCode, and the builder has no method for it, so only
    // setIsContainerDeploy sets it.
    private Integer isContainerDeploy;   //是否容器化部署(1：是   0：不是）
    // The builder's isScanned(int) sets it through autoboxing, so a value built that way is never
    // null.
    private Integer isScanned;           //表示是否是扫描数据，当值为0时，表示是录入数据

    private String uuid;     //服务标识
    // The collection switches and periods below are all Strings, so the values "1" and "0" are
    // compared as text by any caller, not as numbers.
    private String threadStatus;  //线程状态(1:开启采集 0:不开启采集)
    private String memStatus;    //内存状态(1:开启采集 0:不开启采集)
    private String threadPeriod;    //线程采集周期
    private String memPeriod;    //内存采集周期
    private String jstackStatus;    //jstack采集状态
    private String jstackPeriod;    //jstack采集周期
    // Not compared in equals or hashCode.
    private List<IncludeServer> includeServers;
    /**
     * 历史启动平均耗时
     */
    private Long     startAvgRunTime;
    /**
     * 服务开始启动时间（时间戳，单位：毫秒）
     */
    private Long     startTime;
    /**
     * 前端展示的启动开始时间（格式"MM-dd HH:mm:ss"，或"-"表示未启动）
     */
    @TableField(exist = false)
    private String   showStartTime  = "-";//前台显示
    /**
     * 服务从启动开始的运行时长
     */
    private Long     startingRunTime;
    /**
     * 前端展示的启动运行时长（"-"表示未启动）
     */
    @TableField(exist = false)
    private String   showStartRunTime = "-";
    /**
     * 启动运行时长是否预警
     */
    @TableField(exist = false)
    private boolean  startRunTimeWarn = false;
    /**
     * 启动leveldb顺序编号
     */
    private String   leveldbOrder;
    /**
     * 启动失败原因
     */
    private String   startFailedReason;

    /**
     * 备注
     */
    private String additionalNotes;
    /**
     * 服务检查信息
     */
    private String   checkMessage;
    /**
     * 关联的IM节点服务状态列表
     */
    private List<ImServerStatusVO> imIncludeServerStatus;
    // None of createTime, delTime and the container and check-result fields further down take part
    // in equals or hashCode.
    private Date createTime;
    private Date delTime;
    // Compared in equals and hashCode, unlike delTime just above.
    private Integer machineDeleted;
    private Boolean temporaryUp;

    private String period;//服务检查周期
    private String status;//服务启动状态
    private Integer type;//服务类型
    // Excluded from equals and hashCode; only its setter writes it.
    private String timeView;//集群服务展示的启动花费时间
    private String version;
    private Integer hasLeveldbNodes;//是否有leveldb节点
    private Integer containerDataControl;
    private String image;
    private String containerStatus;
    private Integer optional;
    // This field and accessStatus are not compared in equals, so re-running a check does not
    // change whether two instances are equal.
    private CheckDbResult dbConnectStatus;
    private CheckAccessResult accessStatus;

    /**
     * 将状态码转换为展示文字，未知状态码原样返回
     */
    public static String parseStatus(int statusCode) {
        // The ifs are tested in turn and the first match returns; -1 through 7 each map to a fixed
        // text, and any other code, such as 8, 101 or 42, returns String.valueOf of the code, so
        // parseStatus(101) gives "101".
        if (statusCode == STATUS_DEFAULT) {
            return "\u6b63\u5728\u68c0\u6d4b\u72b6\u6001";
        }
        if (statusCode == STATUS_STOP) {
            return "\u670d\u52a1\u672a\u542f\u52a8\uff0c\u5e94\u7528\u65e0\u6cd5\u8bbf\u95ee";
        }
        if (statusCode == STATUS_STOPPING) {
            return "\u505c\u6b62\u4e2d";
        }
        if (statusCode == STATUS_STARTING) {
            return "\u542f\u52a8\u4e2d";
        }
        if (statusCode == STATUS_CHECKING) {
            return "\u670d\u52a1\u542f\u52a8\u6210\u529f\uff0c\u6b63\u5728\u68c0\u67e5\u72b6\u6001";
        }
        if (statusCode == STATUS_LOSE) {
            return "\u8fdb\u7a0b\u5df2\u5b58\u5728\uff0c\u4f46\u65e0\u6cd5\u8bbf\u95ee";
        }
        if (statusCode == STATUS_START) {
            return "\u6b63\u5e38";
        }
        if (statusCode == STATUS_START_FAILED) {
            return "\u542f\u52a8\u5931\u8d25";
        }
        // Unknown codes pass through as digits, so the result is never null and the caller can
        // always display it.
        return String.valueOf(statusCode);
    }

    // Returns the path resolved against the JVM working directory, so a stored value of "conf"
    // read from a process running in /opt/app becomes /opt/app/conf. A null field gives null. The
    // setter and the builder store the raw text, and equals compares that raw text, not the
    // resolved path.
    public String getServerDir() {
        return serverDir == null ? null : new File(serverDir).getAbsolutePath();
    }

    /**
     * 是否集群主节点
     */
    @JSONField(serialize = false)
    public Integer getIsMasterNode() {
        // fastjson skips both this getter and isMasterNode() because of serialize=false, so the
        // JSON from toString carries neither isMasterNode nor masterNode.
        return isMasterNode;
    }

    // The cache is written before the field and only when every condition holds: servertype
    // exactly "E10_MICRO", serverName present and not containing "weaver-im", and a machine with a
    // non-null ID. For example, with type E10_MICRO, name "s20220923" and machine ID "m1", a call
    // with 0 stores m1 -> 0 in httpLoseCache. The private constructor assigns the field directly
    // and never touches the cache.
    public void setMonitorstatus(Integer monitorstatus) {

        // The null checks on servertype, serverName, the machine and its ID keep this test from
        // throwing; the value itself is not checked, and a null value here throws inside put
        // before the field is assigned.
        if (servertype != null && servertype.equals("E10_MICRO") && serverName != null && !serverName.contains("weaver-im") && getMachineInfo() != null && getMachineInfo().getId() != null) {
            httpLoseCache.put(getMachineInfo().getId(), monitorstatus);
        }
        this.monitorstatus = monitorstatus;
    }

    // Same effect as setIsColony; the second name lets bean binding that looks for a "colony"
    // property fill isColony as well.
    public void setColony(Boolean colony) {
        isColony = colony;
    }

    public String getCheckMessage() {
        return checkMessage;
    }

    public void setCheckMessage(String checkMessage) {
        this.checkMessage = checkMessage;
    }

    /**
     * 转换启动时间为前端可认识的格式
     */
    public String getShowStartTime() {
        // Rebuilt on every call from startTime, which is epoch milliseconds, and written back into
        // the field, so any value given through setShowStartTime is replaced the next time this
        // getter runs, including the run made by toString.
        if (getStartTime() == null) {
            showStartTime = "-";
        } else {
            // The pattern gives month-day and 24-hour time with no year, so a start at 14:05:09 on
            // the 1st of March prints "03-01 14:05:09", and two starts exactly a year apart print
            // the same text.
            showStartTime = DateUtil.format(new Date(getStartTime()), "MM-dd HH:mm:ss");
        }
        return showStartTime;
    }

    // Only ServerInfoBuilder.build() reaches this constructor. It copies just the builder's
    // fields; every other field keeps null or its initializer ("-" for the show fields, false for
    // startRunTimeWarn). The lists and the MachineInfo are shared by reference with the builder,
    // and monitorstatus is assigned directly, which skips the httpLoseCache update done in
    // setMonitorstatus.
    private ServerInfo(ServerInfoBuilder serverInfoBuilder) {
        this.id = serverInfoBuilder.id;
        this.pid = serverInfoBuilder.pid;
        this.dev = serverInfoBuilder.dev;
        this.wPid = serverInfoBuilder.wPid;
        this.machineInfo = serverInfoBuilder.machineInfo;
        this.depServerInfos = serverInfoBuilder.depServerInfos;
        this.monitorstatus = serverInfoBuilder.monitorstatus;
        this.serverName = serverInfoBuilder.serverName;
        this.servertype = serverInfoBuilder.servertype;
        this.serverport = serverInfoBuilder.serverport;
        this.serverUrl = serverInfoBuilder.serverUrl;
        this.serverstatus = serverInfoBuilder.serverstatus;
        this.rootdir = serverInfoBuilder.rootdir;
        this.serverDir = serverInfoBuilder.serverDir;
        this.serverConfs = serverInfoBuilder.serverConfs;
        // The same list object stays in the builder, so calling build() twice gives two servers
        // that share one connectionDbs list.
        this.connectionDbs = serverInfoBuilder.connectionDbs;
        this.javaPath = serverInfoBuilder.javaPath;
        this.isMasterNode = serverInfoBuilder.isMasterNode;
        this.scanGroupName = serverInfoBuilder.scanGroupName;
        this.startServerSh = serverInfoBuilder.startServerSh;
        this.startServerShDir = serverInfoBuilder.startServerShDir;
        this.stopServerSh = serverInfoBuilder.stopServerSh;
        this.stopServerShDir = serverInfoBuilder.stopServerShDir;
        this.enable = serverInfoBuilder.enable;
        this.installStatus = serverInfoBuilder.installStatus;
        this.isInstalled = serverInfoBuilder.isInstalled;
        this.isScanned = serverInfoBuilder.isScanned;
    }

    // fastjson reads through the getters, so this call also runs getShowStartTime, which rewrites
    // showStartTime, and getServerDir, which puts out the resolved path. Jackson's ignore list
    // does not apply here, so fields such as rootdir and javaPath appear in this text.
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    // Jackson and fastjson both ignore this boolean form, so only getIsMasterNode's Integer is
    // seen by code that uses the getter.
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isMasterNode() {
        // A null value counts as not master, which also keeps the unboxing on the next line from
        // throwing.
        if(isMasterNode == null) return false;
        // Only exactly 1 is master; 0, 2 or -1 all give false.
        return this.isMasterNode == 1;
    }

    // Joins IP, port and name with "-", so IP ip, port 8080 and name log give "ip-8080-log".
    @JsonIgnore
    public String getIpPortServerName() {
        String rs = null;
        try {
            // A null machineInfo throws NullPointerException here, which the catch swallows, so
            // the method returns null. A null port or name does not throw and shows up as the text
            // "null" inside the result.
            rs = this.machineInfo.getIp() + "-" + this.serverport + "-" + this.serverName;
        } catch (Exception ignored) {
        }

        return rs;
    }

    // Same pattern as getIpPortServerName but joined with ":" and without the name, so IP ip and
    // port 8080 give "ip:8080". It returns null when machineInfo is null.
    @JsonIgnore
    public String getIpPortServer() {
        String rs = null;
        try {
            rs = this.machineInfo.getIp() + ":" + this.serverport;
        } catch (Exception ignored) {
        }

        return rs;
    }

    // Two servers are equal only when they have the same runtime class, super.equals agrees and
    // every listed field matches. Fields left out include dataId, dbPass, showStatus,
    // isContainerDeploy, includeServers, all the start-timing and show fields, checkMessage,
    // createTime, delTime and the check results, so servers that differ only there compare equal.
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // ServerInfo, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        final ServerInfo that = (ServerInfo) o;
        // The lists are compared element by element through ServerInfo.equals, so comparing two
        // servers also compares every dependency and cluster member.
        return Objects.equals(id, that.id) &&
                Objects.equals(pid, that.pid) &&
                Objects.equals(wPid, that.wPid) &&
                Objects.equals(dev, that.dev) &&
                Objects.equals(machineInfo, that.machineInfo) &&
                Objects.equals(depServerInfos, that.depServerInfos) &&
                Objects.equals(colonyServer, that.colonyServer) &&
                Objects.equals(monitorstatus, that.monitorstatus) &&
                Objects.equals(attach, that.attach) &&
                Objects.equals(serverName, that.serverName) &&
                Objects.equals(showName, that.showName) &&
                Objects.equals(isColony, that.isColony) &&
                Objects.equals(moduleName, that.moduleName) &&
                Objects.equals(serverDesc, that.serverDesc) &&
                Objects.equals(assemblageFlag, that.assemblageFlag) &&
                Objects.equals(upgradeTime, that.upgradeTime) &&
                Objects.equals(updateTime, that.updateTime) &&
                Objects.equals(midName, that.midName) &&
                Objects.equals(xmx, that.xmx) &&
                Objects.equals(xms, that.xms) &&
                Objects.equals(dbPort, that.dbPort) &&
                Objects.equals(dbUrl, that.dbUrl) &&
                Objects.equals(dbUser, that.dbUser) &&
                Objects.equals(servertype, that.servertype) &&
                Objects.equals(password, that.password) &&
                Objects.equals(runType, that.runType) &&
                Objects.equals(serverport, that.serverport) &&
                Objects.equals(installPath, that.installPath) &&
                Objects.equals(serverUrl, that.serverUrl) &&
                Objects.equals(serverForUrl, that.serverForUrl) &&
                Objects.equals(serverstatus, that.serverstatus) &&
                Objects.equals(rootdir, that.rootdir) &&
                Objects.equals(serverDir, that.serverDir) &&
                Objects.equals(serverConfs, that.serverConfs) &&
                Objects.equals(connectionDbs, that.connectionDbs) &&
                Objects.equals(javaPath, that.javaPath) &&
                Objects.equals(isMasterNode, that.isMasterNode) &&
                Objects.equals(scanGroupName, that.scanGroupName) &&
                Objects.equals(startServerSh, that.startServerSh) &&
                Objects.equals(startServerShDir, that.startServerShDir) &&
                Objects.equals(stopServerSh, that.stopServerSh) &&
                Objects.equals(stopServerShDir, that.stopServerShDir) &&
                Objects.equals(sortOrder, that.sortOrder) &&
                Objects.equals(enable, that.enable) &&
                Objects.equals(installStatus, that.installStatus) &&
                Objects.equals(isInstalled, that.isInstalled) &&
                Objects.equals(isScanned, that.isScanned) &&
                Objects.equals(uuid, that.uuid) &&
                Objects.equals(threadStatus, that.threadStatus) &&
                Objects.equals(memStatus, that.memStatus) &&
                Objects.equals(threadPeriod, that.threadPeriod) &&
                Objects.equals(memPeriod, that.memPeriod) &&
                 Objects.equals(jstackStatus, that.jstackStatus) &&
                Objects.equals(jstackPeriod, that.jstackPeriod) &&
                Objects.equals(machineDeleted, that.machineDeleted) &&
                Objects.equals(temporaryUp, that.temporaryUp) &&
                Objects.equals(period, that.period) &&
                Objects.equals(status, that.status) &&
                Objects.equals(type, that.type) &&
                Objects.equals(version, that.version);
    }

    // Built from the same fields as equals plus super.hashCode, so the two stay consistent.
    // monitorstatus and serverstatus are part of the hash, so changing either while the instance
    // sits in a HashSet or HashMap key makes it impossible to find.
    @Override
    public int hashCode() {
        // Hashing also walks depServerInfos and colonyServer and hashes each ServerInfo in them,
        // so the cost grows with the size of the dependency tree.
        return Objects.hash(super.hashCode(), id, pid, wPid, dev, machineInfo, depServerInfos, colonyServer, monitorstatus, attach, serverName, showName, isColony, moduleName, serverDesc, assemblageFlag, upgradeTime, updateTime, midName, xmx, xms, dbPort, dbUrl, dbUser, servertype, password, runType, serverport, installPath, serverUrl, serverForUrl, serverstatus, rootdir, serverDir, serverConfs, connectionDbs, javaPath, isMasterNode, scanGroupName, startServerSh, startServerShDir, stopServerSh, stopServerShDir, sortOrder, enable, installStatus, isInstalled, isScanned, uuid, threadStatus, memStatus, threadPeriod, memPeriod, jstackStatus,jstackPeriod,machineDeleted,temporaryUp,period,status,type,version);
    }

    // Leaves isMasterNode null, so isMasterNode() returns false, unlike ServerInfo(String), which
    // marks the instance as master.
    public ServerInfo() {
    }

    // Unlike the no-arg constructor, this one sets isMasterNode to 1, so isMasterNode() returns
    // true until a setter changes it.
    public ServerInfo(String id) {
        this.id = id;
        this.isMasterNode = 1;
    }

    public String getId() {
        return id;
    }

    public Integer getPid() {
        return pid;
    }

    public String getWPid() {
        return wPid;
    }

    public String getDev() {
        return dev;
    }

    public String getDataId() {
        return dataId;
    }

    public MachineInfo getMachineInfo() {
        return machineInfo;
    }

    public List<ServerInfo> getDepServerInfos() {
        return depServerInfos;
    }

    public List<ServerInfo> getColonyServer() {
        return colonyServer;
    }

    public Integer getMonitorstatus() {
        return monitorstatus;
    }

    public Integer getAttach() {
        return attach;
    }

    public String getServerName() {
        return serverName;
    }

    public String getShowName() {
        return showName;
    }

    // Returns the stored value as is; nothing in this class transforms it.
    public String getDbPass() {
        return dbPass;
    }

    public Boolean getIsColony() {
        return isColony;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getServerDesc() {
        return serverDesc;
    }

    public String getAssemblageFlag() {
        return assemblageFlag;
    }

    public String getUpgradeTime() {
        return upgradeTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getMidName() {
        return midName;
    }

    public String getXmx() {
        return xmx;
    }

    public String getXms() {
        return xms;
    }

    public String getDbPort() {
        return dbPort;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getServertype() {
        return servertype;
    }

    public String getPassword() {
        return password;
    }

    public String getRunType() {
        return runType;
    }

    public String getServerport() {
        return serverport;
    }

    public String getInstallPath() {
        return installPath;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getServerForUrl() {
        return serverForUrl;
    }

    public Integer getServerstatus() {
        return serverstatus;
    }

    public String getShowStatus() {
        return showStatus;
    }

    public String getRootdir() {
        return rootdir;
    }

    public String getServerConfs() {
        return serverConfs;
    }

    public List<ConnectionDb> getConnectionDbs() {
        return connectionDbs;
    }

    public String getJavaPath() {
        return javaPath;
    }

    public String getScanGroupName() {
        return scanGroupName;
    }

    public String getStartServerSh() {
        return startServerSh;
    }

    public String getStartServerShDir() {
        return startServerShDir;
    }

    public String getStopServerSh() {
        return stopServerSh;
    }

    public String getStopServerShDir() {
        return stopServerShDir;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getEnable() {
        return enable;
    }

    public Integer getInstallStatus() {
        return installStatus;
    }

    public Integer getIsInstalled() {
        return isInstalled;
    }

    public Integer getIsContainerDeploy() {
        return isContainerDeploy;
    }

    public Integer getIsScanned() {
        return isScanned;
    }

    public String getUuid() {
        return uuid;
    }

    public String getThreadStatus() {
        return threadStatus;
    }

    public String getMemStatus() {
        return memStatus;
    }

    public String getThreadPeriod() {
        return threadPeriod;
    }

    public String getMemPeriod() {
        return memPeriod;
    }

    public String getJstackStatus() {
        return jstackStatus;
    }

    public String getJstackPeriod() {
        return jstackPeriod;
    }

    public List<IncludeServer> getIncludeServers() {
        return includeServers;
    }

    public Long getStartAvgRunTime() {
        return startAvgRunTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getStartingRunTime() {
        return startingRunTime;
    }

    // Unlike getShowStartTime, this returns the stored text and is not rebuilt from
    // startingRunTime, so it stays "-" until setShowStartRunTime is called.
    public String getShowStartRunTime() {
        return showStartRunTime;
    }

    // Starts false and only setStartRunTimeWarn changes it; nothing in this class derives it from
    // the run times.
    public boolean isStartRunTimeWarn() {
        return startRunTimeWarn;
    }

    public String getLeveldbOrder() {
        return leveldbOrder;
    }

    public String getStartFailedReason() {
        return startFailedReason;
    }

    public String getAdditionalNotes() {
        return additionalNotes;
    }

    public List<ImServerStatusVO> getImIncludeServerStatus() {
        return imIncludeServerStatus;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getDelTime() {
        return delTime;
    }

    public Integer getMachineDeleted() {
        return machineDeleted;
    }

    public Boolean getTemporaryUp() {
        return temporaryUp;
    }

    public String getPeriod() {
        return period;
    }

    public String getStatus() {
        return status;
    }

    public Integer getType() {
        return type;
    }

    public String getTimeView() {
        return timeView;
    }

    public String getVersion() {
        return version;
    }

    public Integer getHasLeveldbNodes() {
        return hasLeveldbNodes;
    }

    public Integer getContainerDataControl() {
        return containerDataControl;
    }

    public String getImage() {
        return image;
    }

    public String getContainerStatus() {
        return containerStatus;
    }

    public Integer getOptional() {
        return optional;
    }

    public CheckDbResult getDbConnectStatus() {
        return dbConnectStatus;
    }

    public CheckAccessResult getAccessStatus() {
        return accessStatus;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setPid(final Integer pid) {
        this.pid = pid;
    }

    // Replaces the whole comma-separated text, whereas the builder's wPid(Integer) appends to it.
    public void setWPid(final String wPid) {
        this.wPid = wPid;
    }

    public void setDev(final String dev) {
        this.dev = dev;
    }

    public void setDataId(final String dataId) {
        this.dataId = dataId;
    }

    public void setMachineInfo(final MachineInfo machineInfo) {
        this.machineInfo = machineInfo;
    }

    public void setDepServerInfos(final List<ServerInfo> depServerInfos) {
        this.depServerInfos = depServerInfos;
    }

    public void setColonyServer(final List<ServerInfo> colonyServer) {
        this.colonyServer = colonyServer;
    }

    public void setAttach(final Integer attach) {
        this.attach = attach;
    }

    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }

    public void setShowName(final String showName) {
        this.showName = showName;
    }

    public void setDbPass(final String dbPass) {
        this.dbPass = dbPass;
    }

    public void setIsColony(final Boolean isColony) {
        this.isColony = isColony;
    }

    public void setModuleName(final String moduleName) {
        this.moduleName = moduleName;
    }

    public void setServerDesc(final String serverDesc) {
        this.serverDesc = serverDesc;
    }

    public void setAssemblageFlag(final String assemblageFlag) {
        this.assemblageFlag = assemblageFlag;
    }

    public void setUpgradeTime(final String upgradeTime) {
        this.upgradeTime = upgradeTime;
    }

    public void setUpdateTime(final String updateTime) {
        this.updateTime = updateTime;
    }

    public void setMidName(final String midName) {
        this.midName = midName;
    }

    public void setXmx(final String xmx) {
        this.xmx = xmx;
    }

    public void setXms(final String xms) {
        this.xms = xms;
    }

    public void setDbPort(final String dbPort) {
        this.dbPort = dbPort;
    }

    public void setDbUrl(final String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public void setDbUser(final String dbUser) {
        this.dbUser = dbUser;
    }

    public void setServertype(final String servertype) {
        this.servertype = servertype;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setRunType(final String runType) {
        this.runType = runType;
    }

    public void setServerport(final String serverport) {
        this.serverport = serverport;
    }

    public void setInstallPath(final String installPath) {
        this.installPath = installPath;
    }

    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setServerForUrl(final String serverForUrl) {
        this.serverForUrl = serverForUrl;
    }

    // Only stores the code; showStatus is not updated here, so a caller who wants matching text
    // must set it, for example from parseStatus.
    public void setServerstatus(final Integer serverstatus) {
        this.serverstatus = serverstatus;
    }

    public void setShowStatus(final String showStatus) {
        this.showStatus = showStatus;
    }

    public void setRootdir(final String rootdir) {
        this.rootdir = rootdir;
    }

    // Stores the raw text; getServerDir resolves it to an absolute path when read.
    public void setServerDir(final String serverDir) {
        this.serverDir = serverDir;
    }

    public void setServerConfs(final String serverConfs) {
        this.serverConfs = serverConfs;
    }

    public void setConnectionDbs(final List<ConnectionDb> connectionDbs) {
        this.connectionDbs = connectionDbs;
    }

    public void setJavaPath(final String javaPath) {
        this.javaPath = javaPath;
    }

    // Only 1 makes isMasterNode() true; null and every other value read as not master.
    public void setIsMasterNode(final Integer isMasterNode) {
        this.isMasterNode = isMasterNode;
    }

    public void setScanGroupName(final String scanGroupName) {
        this.scanGroupName = scanGroupName;
    }

    public void setStartServerSh(final String startServerSh) {
        this.startServerSh = startServerSh;
    }

    public void setStartServerShDir(final String startServerShDir) {
        this.startServerShDir = startServerShDir;
    }

    public void setStopServerSh(final String stopServerSh) {
        this.stopServerSh = stopServerSh;
    }

    public void setStopServerShDir(final String stopServerShDir) {
        this.stopServerShDir = stopServerShDir;
    }

    public void setSortOrder(final String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setEnable(final String enable) {
        this.enable = enable;
    }

    public void setInstallStatus(final Integer installStatus) {
        this.installStatus = installStatus;
    }

    public void setIsInstalled(final Integer isInstalled) {
        this.isInstalled = isInstalled;
    }

    public void setIsContainerDeploy(final Integer isContainerDeploy) {
        this.isContainerDeploy = isContainerDeploy;
    }

    public void setIsScanned(final Integer isScanned) {
        this.isScanned = isScanned;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public void setThreadStatus(final String threadStatus) {
        this.threadStatus = threadStatus;
    }

    public void setMemStatus(final String memStatus) {
        this.memStatus = memStatus;
    }

    public void setThreadPeriod(final String threadPeriod) {
        this.threadPeriod = threadPeriod;
    }

    public void setMemPeriod(final String memPeriod) {
        this.memPeriod = memPeriod;
    }

    public void setJstackStatus(final String jstackStatus) {
        this.jstackStatus = jstackStatus;
    }

    public void setJstackPeriod(final String jstackPeriod) {
        this.jstackPeriod = jstackPeriod;
    }

    public void setIncludeServers(final List<IncludeServer> includeServers) {
        this.includeServers = includeServers;
    }

    public void setStartAvgRunTime(final Long startAvgRunTime) {
        this.startAvgRunTime = startAvgRunTime;
    }

    // Epoch milliseconds; getShowStartTime turns this into display text on each call, and null
    // there shows as "-".
    public void setStartTime(final Long startTime) {
        this.startTime = startTime;
    }

    // Any value set here lasts only until the next getShowStartTime call, which rebuilds it from
    // startTime.
    public void setShowStartTime(final String showStartTime) {
        this.showStartTime = showStartTime;
    }

    public void setStartingRunTime(final Long startingRunTime) {
        this.startingRunTime = startingRunTime;
    }

    public void setShowStartRunTime(final String showStartRunTime) {
        this.showStartRunTime = showStartRunTime;
    }

    public void setStartRunTimeWarn(final boolean startRunTimeWarn) {
        this.startRunTimeWarn = startRunTimeWarn;
    }

    public void setLeveldbOrder(final String leveldbOrder) {
        this.leveldbOrder = leveldbOrder;
    }

    public void setStartFailedReason(final String startFailedReason) {
        this.startFailedReason = startFailedReason;
    }

    public void setAdditionalNotes(final String additionalNotes) {
        this.additionalNotes = additionalNotes;
    }

    public void setImIncludeServerStatus(final List<ImServerStatusVO> imIncludeServerStatus) {
        this.imIncludeServerStatus = imIncludeServerStatus;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    public void setDelTime(final Date delTime) {
        this.delTime = delTime;
    }

    public void setMachineDeleted(final Integer machineDeleted) {
        this.machineDeleted = machineDeleted;
    }

    public void setTemporaryUp(final Boolean temporaryUp) {
        this.temporaryUp = temporaryUp;
    }

    public void setPeriod(final String period) {
        this.period = period;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public void setTimeView(final String timeView) {
        this.timeView = timeView;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setHasLeveldbNodes(final Integer hasLeveldbNodes) {
        this.hasLeveldbNodes = hasLeveldbNodes;
    }

    public void setContainerDataControl(final Integer containerDataControl) {
        this.containerDataControl = containerDataControl;
    }

    public void setImage(final String image) {
        this.image = image;
    }

    public void setContainerStatus(final String containerStatus) {
        this.containerStatus = containerStatus;
    }

    public void setOptional(final Integer optional) {
        this.optional = optional;
    }

    public void setDbConnectStatus(final CheckDbResult dbConnectStatus) {
        this.dbConnectStatus = dbConnectStatus;
    }

    public void setAccessStatus(final CheckAccessResult accessStatus) {
        this.accessStatus = accessStatus;
    }

    // Collects the fields found for one service, then build() turns them into a ServerInfo. Most
    // methods replace a value and return the builder for chaining. wPid and serverConf append to
    // comma-separated text instead. A machine must be set before build(), or build() throws.
    public static class ServerInfoBuilder {
        private       String            id;
        private Integer pid;
        private       String            dev;
        /**
         * Built up one ID at a time by wPid(Integer), which holds it as comma-separated text, not
         * as a list.
         */
        private       String            wPid;
        private       MachineInfo       machineInfo;
        private       List<ServerInfo>  depServerInfos;
        private       Integer           monitorstatus;
        private       String            serverName;
        private       String            servertype;
        private       String            serverport;
        private       String            serverUrl;
        private       Integer           serverstatus;
        private       String            rootdir;
        private       String            serverDir;
        private       String            serverConfs; //服务配置文件列表（如server_47b3.conf,hr_47b3.conf,spacesearch_47b3.conf等）
        private       List<ConnectionDb> connectionDbs;
        private       String            javaPath;       //java路径
        private       Integer           isMasterNode;
        private       String            scanGroupName;
        private       String            startServerSh;
        private       String            startServerShDir;
        private       String            stopServerSh;
        private       String            stopServerShDir;
        private       String            enable;
        private       Integer           installStatus;       //服务安装状态
        private       Integer           isInstalled;         //服务录入状态
        private       Integer           isScanned;           //表示是否是扫描数据


        /**
         * The method name is upper case, unlike the other builder methods, so callers chain
         * .ID(...) rather than .id(...).
         */
        public ServerInfoBuilder ID(String id) {
            this.id = id;
            return this;
        }

        public ServerInfoBuilder pid(Integer pid) {
            this.pid = pid;
            return this;
        }

        public ServerInfoBuilder dev(String dev) {
            this.dev = dev;
            return this;
        }

        /**
         * Appends when text is already present, so wPid(3) then wPid(7) gives "3,7". Previous text
         * that is empty or only spaces is replaced, not appended to.
         */
        public ServerInfoBuilder wPid(Integer wPid) {
            if (this.wPid != null && !"".equals(this.wPid.trim())) {
                this.wPid = this.wPid + "," + wPid;
            } else {
                // A null argument throws NullPointerException on this branch, while on the append
                // branch it adds the text "null" instead.
                this.wPid = wPid.toString();
            }
            return this;
        }

        public ServerInfoBuilder machineInfo(MachineInfo machineInfo) {
            this.machineInfo = machineInfo;
            return this;
        }

        /**
         * Makes a MachineInfo that holds only the ID; its IP is then null in this class's reads,
         * so build() fetches the full record from MachineInfoManager.
         */
        public ServerInfoBuilder machineInfo(String machineId) {
            MachineInfo machineInfo = new MachineInfo();
            machineInfo.setId(machineId);
            this.machineInfo = machineInfo;
            return this;
        }

        public ServerInfoBuilder depServerInfos(List<ServerInfo> serverInfos) {
            this.depServerInfos = serverInfos;
            return this;
        }

        public ServerInfoBuilder monitorstatus(Integer monitorstatus) {
            this.monitorstatus = monitorstatus;
            return this;
        }

        public ServerInfoBuilder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public ServerInfoBuilder servertype(String servertype) {
            this.servertype = servertype;
            return this;
        }

        public ServerInfoBuilder connectionDbs(List<ConnectionDb> connectionDbs) {
            this.connectionDbs = connectionDbs;
            return this;
        }

        public ServerInfoBuilder serverport(String serverport) {
            this.serverport = serverport;
            return this;
        }

        public ServerInfoBuilder serverstatus(Integer serverstatus) {
            this.serverstatus = serverstatus;
            return this;
        }

        public ServerInfoBuilder rootdir(String rootdir) {
            this.rootdir = rootdir;
            return this;
        }

        public ServerInfoBuilder serverDir(String serverDir) {
            this.serverDir = serverDir;
            return this;
        }

        /**
         * Adds one file name per call, so serverConf("server.conf") then serverConf("hr.conf")
         * gives "server.conf,hr.conf". Text that is empty or only spaces is replaced, and a null
         * argument is stored as null on the first call and appended as "null" after that.
         */
        public ServerInfoBuilder serverConf(String serverConf) {
            if (this.serverConfs != null && !"".equals(this.serverConfs.trim())) {
                this.serverConfs = this.serverConfs + "," + serverConf;
            } else {
                this.serverConfs = serverConf;
            }
            return this;
        }

        public ServerInfoBuilder javaPath(String javaPath) {
            this.javaPath = javaPath;
            return this;
        }

        public ServerInfoBuilder isMasterNode(Integer isMasterNode) {
            this.isMasterNode = isMasterNode;
            return this;
        }

        public ServerInfoBuilder scanGroupName(String scanGroupName) {
            this.scanGroupName = scanGroupName;
            return this;
        }

        public ServerInfoBuilder startServerSh(String startServerSh) {
            this.startServerSh = startServerSh;
            return this;
        }

        public ServerInfoBuilder startServerShDir(String startServerShDir) {
            this.startServerShDir = startServerShDir;
            return this;
        }

        public ServerInfoBuilder stopServerSh(String stopServerSh) {
            this.stopServerSh = stopServerSh;
            return this;
        }

        public ServerInfoBuilder stopServerShDir(String stopServerShDir) {
            this.stopServerShDir = stopServerShDir;
            return this;
        }

        public ServerInfoBuilder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public ServerInfoBuilder enable(String enable) {
            this.enable = enable;
            return this;
        }

        /**
         * Takes a primitive int that is boxed on assignment, so installStatus, isInstalled and
         * isScanned cannot be set to null through the builder.
         */
        public ServerInfoBuilder installStatus(int installStatus) {
            this.installStatus = installStatus;
            return this;
        }

        public ServerInfoBuilder isInstalled(int isInstalled) {
            this.isInstalled = isInstalled;
            return this;
        }

        public ServerInfoBuilder isScanned(int isScanned) {
            this.isScanned = isScanned;
            return this;
        }

        /**
         * Same effect as machineInfo(MachineInfo), but returns void, so it cannot be chained.
         */
        public void setMachineInfo(MachineInfo machineInfo) {
            this.machineInfo = machineInfo;
        }

        /**
         * A machine must be set first: a null machineInfo throws NullPointerException on the IP
         * check. Each call makes a new ServerInfo that shares this builder's lists and
         * MachineInfo, and the builder is not cleared, so it can be reused.
         */
        public ServerInfo build() {
            ServerInfo serverInfo = new ServerInfo(this);
            // When the IP is missing, such as after machineInfo(String), the full record is looked
            // up by the builder's machine ID and replaces the partial one on the new instance
            // only. The builder still holds the partial object.
            if(serverInfo.machineInfo.getIp() == null)
                serverInfo.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoById(machineInfo.getId()));

            serverInfo.serverUrl = "http://" + serverInfo.machineInfo.getIp() + ":" + serverInfo.serverport;
            return serverInfo;
        }

        @Override
        public String toString() {
            // JSON-like text built by hand. Values are not escaped, null strings print as "null"
            // inside quotes, and machineInfo and the lists use their own toString, so the result
            // is not always valid JSON.
            return "{" +
                    "\"ServerInfoBuilder\":{" +
                    "\"id\":\"" + id + '"' +
                    ",\"pid\":" + pid +
                    ",\"dev\":\"" + dev + '"' +
                    ",\"wPid\":\"" + wPid + '"' +
                    ",\"machineInfo\":" + machineInfo +
                    ",\"depServerInfos\":" + depServerInfos +
                    ",\"monitorstatus\":" + monitorstatus +
                    ",\"serverName\":\"" + serverName + '"' +
                    ",\"servertype\":\"" + servertype + '"' +
                    ",\"serverport\":\"" + serverport + '"' +
                    ",\"serverUrl\":\"" + serverUrl + '"' +
                    ",\"serverstatus\":" + serverstatus +
                    ",\"rootdir\":\"" + rootdir + '"' +
                    ",\"serverDir\":\"" + serverDir + '"' +
                    ",\"serverConfs\":\"" + serverConfs + '"' +
                    ",\"connectionDbs\":" + connectionDbs +
                    ",\"javaPath\":\"" + javaPath + '"' +
                    ",\"isMasterNode\":" + isMasterNode +
                    ",\"scanGroupName\":\"" + scanGroupName + '"' +
                    ",\"startServerSh\":\"" + startServerSh + '"' +
                    ",\"startServerShDir\":\"" + startServerShDir + '"' +
                    ",\"stopServerSh\":\"" + stopServerSh + '"' +
                    ",\"stopServerShDir\":\"" + stopServerShDir + '"' +
                    ",\"enable\":\"" + enable + '"' +
                    ",\"installStatus\":" + installStatus +
                    ",\"isInstalled\":" + isInstalled +
                    ",\"isScanned\":" + isScanned +
                    "}" +
                    '}';
        }

        public String getId() {
            return id;
        }

        public Integer getPid() {
            return pid;
        }

        public String getDev() {
            return dev;
        }

        /**
         * Returns the comma-separated text built by repeated wPid calls, or null if wPid was never
         * called.
         */
        public String getWPid() {
            return wPid;
        }

        public MachineInfo getMachineInfo() {
            return machineInfo;
        }

        public List<ServerInfo> getDepServerInfos() {
            return depServerInfos;
        }

        public Integer getMonitorstatus() {
            return monitorstatus;
        }

        public String getServerName() {
            return serverName;
        }

        public String getServertype() {
            return servertype;
        }

        public String getServerport() {
            return serverport;
        }

        /**
         * Returns only what serverUrl(...) set; build() does not read it and derives its own URL
         * from IP and port.
         */
        public String getServerUrl() {
            return serverUrl;
        }

        public Integer getServerstatus() {
            return serverstatus;
        }

        public String getRootdir() {
            return rootdir;
        }

        public String getServerDir() {
            return serverDir;
        }

        /**
         * Returns the comma-separated names built by repeated serverConf calls, or null if none
         * were added.
         */
        public String getServerConfs() {
            return serverConfs;
        }

        public List<ConnectionDb> getConnectionDbs() {
            return connectionDbs;
        }

        public String getJavaPath() {
            return javaPath;
        }

        public Integer getIsMasterNode() {
            return isMasterNode;
        }

        public String getScanGroupName() {
            return scanGroupName;
        }

        public String getStartServerSh() {
            return startServerSh;
        }

        public String getStartServerShDir() {
            return startServerShDir;
        }

        public String getStopServerSh() {
            return stopServerSh;
        }

        public String getStopServerShDir() {
            return stopServerShDir;
        }

        public String getEnable() {
            return enable;
        }

        public Integer getInstallStatus() {
            return installStatus;
        }

        public Integer getIsInstalled() {
            return isInstalled;
        }

        public Integer getIsScanned() {
            return isScanned;
        }
    }

}
