package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.TableName;

import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * @ClassName ServerInfoPending
 * @Description 待处理服务器信息实体类
 */
@TableName(value = "server_info_pending")
public class ServerInfoPending extends ServerInfo {
}
