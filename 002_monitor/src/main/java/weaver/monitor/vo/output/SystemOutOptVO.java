package weaver.monitor.vo.output;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**系统信息输出对象*/
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class SystemOutOptVO implements Serializable {

    /**办公外网URL*/
    private String oaOnlineURL;
    /**办公内网URL*/
    private String oaPrivateURL;
    /**是否为单机版 0 否   1是*/
    private Boolean isStandAlone;
    /**是否为Docker部署环境(OA应用是否部署在docker环境中？) 0 不是  1是*/
    private Boolean isDocker;
    /**选择读的配置文件是xc.properties还是[系统标识].properties */
    private String xcSys;
    /**OA应用是否部署在docker环境中(包括映射方式、加入docker网络获取IP方式和桥接方式)*/
    private Boolean aroundDocker;
    /**配置文件路径*/
    private String configPath;
    /**系统中间件类型*/
    private String middleType;
    /**是否为信创环境*/
    private Boolean isXc;
    /**系统类型 信创系统/普通系统 */
    private String systemType;
    /**是否为信创环境下的LINUX,这里是认为麒麟系统*/
    private Boolean isLinuxXc;
    /**外网信息 E10一体化-独立部署-私有化-云数据库/二次开发-E10二开项目*/
    private String systemInfo;
    /**数据库类型 0:无  1:MYSQL  2:DM  3:OSCAR  4:POSTGRES 5:Oracle 6:SQLServer*/
    private String dbType;
    /**连接池名称是否为N */
    private Boolean dbN;
    /**数据库是否为Docker方式*/
    private Boolean dbIsDocker;
    /**监控系统数据库类型 0:无  1:MYSQL  2:DM  3:OSCAR  4:POSTGRES 5:Oracle 6:SQLServer*/
    private String monitorDbType;
    /**监控系统数据库是否为Docker方式*/
    private Boolean monitorIsDocker;
    /**是否为单机版 0 否   1是*/
    private Boolean E10MonitorDBisStandAlone;
    /**E10数据库Ip*/
    private String E10DBIp;
    /**E10数据库Port*/
    private String E10DBPort;
    /**E10数据库具体路径*/
    private String E10DBPath;

}
