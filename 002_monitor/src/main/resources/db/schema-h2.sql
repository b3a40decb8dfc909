-- The monitor's own tables (H2 in MySQL mode) and the rows that start-up reads.
-- Every statement may run again on the same database: a second start keeps the data.

-- rule clusters loaded before, brought back at start (RuleRecorder, BaseLoaderHelper)
CREATE TABLE IF NOT EXISTS rule_config (
    cluster_id VARCHAR(100) NOT NULL PRIMARY KEY,
    cluster_dir_path VARCHAR(1000) NOT NULL
);

-- the monitored machines; row '1' is the monitor's own machine (monitor_dir: the monitor's home)
CREATE TABLE IF NOT EXISTS machine_info (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    machine_name VARCHAR(200),
    machine_type VARCHAR(50),
    monitor_dir VARCHAR(1000),
    ip VARCHAR(100),
    sort_order INT,
    enable VARCHAR(10) DEFAULT '1',
    jdk_home VARCHAR(1000),
    is_centos VARCHAR(10),
    isDeleted INT,
    is_container_deploy INT
);

-- a machine added without enable (MachineInfoManager.addMachineInfo) is enabled (databases made before)
ALTER TABLE machine_info ALTER COLUMN enable SET DEFAULT '1';

-- the agents; row '1' is the monitor itself (InitEnv.getMasterInfo)
CREATE TABLE IF NOT EXISTS monitoragent (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    ip VARCHAR(100),
    port VARCHAR(20),
    agenttype VARCHAR(50),
    code VARCHAR(200),
    monitorstatus INT,
    alias VARCHAR(200),
    machine_id VARCHAR(64),
    is_container_deploy INT
);
-- MonitorAgentManager reads monitorstatus as a number and is_container_deploy (databases made before)
ALTER TABLE monitoragent ALTER COLUMN monitorstatus INT;
ALTER TABLE monitoragent ADD COLUMN IF NOT EXISTS is_container_deploy INT;

MERGE INTO machine_info (id, machine_name, machine_type, monitor_dir, ip, sort_order, enable)
    KEY (id) SELECT '1', '运维平台主节点', 'linux',
    REGEXP_REPLACE(DATABASE_PATH(), '[/\\]db[/\\]monitordb$', ''), '127.0.0.1', 0, '1'
    WHERE NOT EXISTS (SELECT 1 FROM machine_info WHERE id = '1');
MERGE INTO monitoragent (id, ip, port, agenttype, monitorstatus, machine_id)
    KEY (id) SELECT '1', '127.0.0.1', '8080', 'master', 1, '1'
    WHERE NOT EXISTS (SELECT 1 FROM monitoragent WHERE id = '1');

-- the services deployed on the machines (ServerInfoManager); include_servers: JSON list of IncludeServer
CREATE TABLE IF NOT EXISTS server_info (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    machine_id VARCHAR(64),
    server_name VARCHAR(200),
    show_name VARCHAR(200),
    servertype VARCHAR(50),
    serverport VARCHAR(20),
    server_url VARCHAR(500),
    rootdir VARCHAR(1000),
    server_dir VARCHAR(1000),
    install_path VARCHAR(1000),
    run_type VARCHAR(50),
    is_master_node INT,
    is_container_deploy INT,
    include_servers VARCHAR(4000),
    sort_order VARCHAR(20),
    enable VARCHAR(10)
);
