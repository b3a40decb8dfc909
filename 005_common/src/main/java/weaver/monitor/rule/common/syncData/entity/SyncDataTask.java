package weaver.monitor.rule.common.syncData.entity;

import lombok.Data;

/**
 * A data sync task: the kind of database and the source it reads.
 */
@Data
public class SyncDataTask {
    private DbType dbType;
    private DataSourceInfo srcDataSourceInfo;
}
