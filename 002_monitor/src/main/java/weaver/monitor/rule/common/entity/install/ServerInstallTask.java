package weaver.monitor.rule.common.entity.install;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An install task (table server_install_task, ServerInstallTaskManager): status 3 installing, 4
 * installed, 5 failed.
 */
@Data
@NoArgsConstructor
public class ServerInstallTask {

    private Long id;

    private String taskId;

    private String installType;

    private Integer standAlone;

    private Integer status;

    private Date createTime;

    private Date updateTime;
}
