/*
 * Holds one record of a deleted server registration; the all-arguments constructor is
 * package-private, so code outside this package builds instances through the Lombok builder.
 */
package weaver.monitor.rule.common.entity.log;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import java.util.Date;

/**
 * DELETE服务器实体类
 */
@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
public class ServerDeleted {
    private String id;             // 注册ID
    private String serverName;      // 服务器名
    private String ip;              // ip地址
    private String serverport;      // 服务器端口
    private String machineName;     // 机器名称
    private Date deletedTime;      // 删除时间
    private String operationUser;   // 操作人
}
