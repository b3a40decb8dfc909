-- The monitor's own tables (H2 in MySQL mode) and the rows that start-up reads.
-- Every statement may run again on the same database: a second start keeps the data.

-- rule clusters loaded before, brought back at start (RuleRecorder, BaseLoaderHelper)
CREATE TABLE IF NOT EXISTS rule_config (
    cluster_id VARCHAR(100) NOT NULL PRIMARY KEY,
    cluster_dir_path VARCHAR(1000) NOT NULL
);

-- log-cleaning settings: files under log_path on a machine, cleared by ClearLogRule (rule-clearLog)
CREATE TABLE IF NOT EXISTS server_log_manager (
    id INT AUTO_INCREMENT PRIMARY KEY,
    machine_id VARCHAR(64),
    log_path VARCHAR(1000),
    file_name VARCHAR(200),
    clear_time_range VARCHAR(20),
    check_cycle VARCHAR(20),
    clear_time VARCHAR(10),
    next_clear_time TIMESTAMP,
    enable INT DEFAULT 1
);

-- the monitored machines; row '1' is the monitor's own machine (monitor_dir: the monitor's home)
CREATE TABLE IF NOT EXISTS machine_info (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    machine_name VARCHAR(200),
    machine_type VARCHAR(50),
    monitor_dir VARCHAR(1000),
    ip VARCHAR(100),
    sort_order INT,
    enable VARCHAR(10),
    jdk_home VARCHAR(1000),
    is_centos VARCHAR(10),
    isDeleted INT,
    is_container_deploy INT
);

-- the agents; row '1' is the monitor itself (InitEnv.getMasterInfo)
CREATE TABLE IF NOT EXISTS monitoragent (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    ip VARCHAR(100),
    port VARCHAR(20),
    agenttype VARCHAR(50),
    code VARCHAR(200),
    monitorstatus VARCHAR(10),
    alias VARCHAR(200),
    machine_id VARCHAR(64)
);

MERGE INTO machine_info (id, machine_name, machine_type, monitor_dir, ip, sort_order, enable)
    KEY (id) SELECT '1', '运维平台主节点', 'linux',
    REGEXP_REPLACE(DATABASE_PATH(), '[/\\]db[/\\]monitordb$', ''), '127.0.0.1', 0, '1'
    WHERE NOT EXISTS (SELECT 1 FROM machine_info WHERE id = '1');
MERGE INTO monitoragent (id, ip, port, agenttype, monitorstatus, machine_id)
    KEY (id) SELECT '1', '127.0.0.1', '8080', 'master', '1', '1'
    WHERE NOT EXISTS (SELECT 1 FROM monitoragent WHERE id = '1');
