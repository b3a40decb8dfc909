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

-- the monitored machines; the row MachineInfoManager.MASTER_MACHINE_ID is the monitor's own machine
-- (monitor_dir: the monitor's home)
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

-- the agents; row '1' is the monitor itself (InitEnv.getMasterInfo), which does its machine's work
-- itself: no agent port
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

MERGE INTO machine_info (id, machine_name, machine_type, monitor_dir, ip, sort_order, enable)
    KEY (id) SELECT '4a2d64d6-458d-4b37-98fd-045fd4ad22a5', '运维平台主节点', 'linux',
    REGEXP_REPLACE(DATABASE_PATH(), '[/\\]db[/\\]monitordb$', ''), '127.0.0.1', 0, '1'
    WHERE NOT EXISTS (SELECT 1 FROM machine_info WHERE id = '4a2d64d6-458d-4b37-98fd-045fd4ad22a5');
MERGE INTO monitoragent (id, ip, port, agenttype, monitorstatus, machine_id)
    KEY (id) SELECT '1', '127.0.0.1', NULL, 'master', 1, '4a2d64d6-458d-4b37-98fd-045fd4ad22a5'
    WHERE NOT EXISTS (SELECT 1 FROM monitoragent WHERE id = '1');

-- login (UserDetailsServiceImpl): users, roles and menus; status 0 = enabled
CREATE TABLE IF NOT EXISTS monitor_user (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_name VARCHAR(100) NOT NULL,
    password VARCHAR(200) NOT NULL,
    status INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS monitor_role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    role_name VARCHAR(100),
    status INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS monitor_user_role (
    user_id INT NOT NULL,
    role_id BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS monitor_menu (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    menu_name VARCHAR(200),
    perms VARCHAR(200),
    status INT DEFAULT 0,
    remark VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS monitor_role_menu (
    role_id BIGINT NOT NULL,
    menu_id BIGINT NOT NULL
);

-- the administrator admin/admin (password: BCrypt of "admin") and its role
INSERT INTO monitor_user (user_name, password, status)
    SELECT 'admin', '$2a$10$wjjtMcnnilTV2Ef2Xp0w2.myh2jmy70f1C3YdsU/2TrBDhK/Vkp3q', 0
    WHERE NOT EXISTS (SELECT 1 FROM monitor_user WHERE user_name = 'admin');
INSERT INTO monitor_role (role_name, status)
    SELECT 'admin', 0
    WHERE NOT EXISTS (SELECT 1 FROM monitor_role WHERE role_name = 'admin');
INSERT INTO monitor_user_role (user_id, role_id)
    SELECT u.id, r.id FROM monitor_user u, monitor_role r
    WHERE u.user_name = 'admin' AND r.role_name = 'admin'
      AND NOT EXISTS (SELECT 1 FROM monitor_user_role ur WHERE ur.user_id = u.id AND ur.role_id = r.id);

-- the services around the managed application; the row of type 'nacos' is the Nacos server that
-- the Nacos sync at start tests its credentials against (NacosAuthSyncService, AroundServerService)
CREATE TABLE IF NOT EXISTS around_server (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    type VARCHAR(50),
    ip VARCHAR(100),
    port VARCHAR(20),
    username VARCHAR(200),
    password VARCHAR(500),
    deleted INT DEFAULT 0,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
MERGE INTO around_server (id, type, ip, port, username, password, deleted)
    KEY (id) SELECT 1, 'nacos', '127.0.0.1', '8848', 'nacos', 'nacos', 0
    WHERE NOT EXISTS (SELECT 1 FROM around_server WHERE type = 'nacos');

-- install settings of the managed application (configSecretkey: NacosLocalPasswordCodec's key)
CREATE TABLE IF NOT EXISTS server_install_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    config_key VARCHAR(200),
    config_value VARCHAR(2000),
    deleted INT DEFAULT 0
);

-- the operation log (rule.common.operationLog): operations by URL, logged operations, multi-step
-- tasks and their steps
CREATE TABLE IF NOT EXISTS operation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    operation_url VARCHAR(500),
    operation_name VARCHAR(200),
    operation_detail VARCHAR(2000),
    operation_type VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS operationlog (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(100),
    operation_type VARCHAR(50),
    operation_name VARCHAR(200),
    operation_detail VARCHAR(4000),
    introduce VARCHAR(4000),
    handler VARCHAR(200),
    event_id BIGINT,
    operation_time TIMESTAMP,
    log_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS operation_task (
    task_id VARCHAR(100) NOT NULL PRIMARY KEY,
    task_name VARCHAR(200),
    task_type VARCHAR(50),
    ip VARCHAR(100),
    operater VARCHAR(200),
    begin_time TIMESTAMP,
    end_time TIMESTAMP,
    current_step_id VARCHAR(100),
    result VARCHAR(10),
    remark VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS operation_step (
    id VARCHAR(100) NOT NULL PRIMARY KEY,
    task_id VARCHAR(100),
    step_name VARCHAR(500),
    begin_step_time TIMESTAMP,
    in_param VARCHAR(4000),
    remark VARCHAR(2000)
);

-- i18n: labels by id and language (LabelComInfo), labels keyed by their Chinese text
-- (LabelComInfo4CN), and Chinese texts met without a label (SystemEnv, when cnDescTempStatus=true)
CREATE TABLE IF NOT EXISTS i18n_label (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    indexid INT NOT NULL,
    labelname VARCHAR(4000),
    languageid INT NOT NULL
);
CREATE TABLE IF NOT EXISTS i18n_label_cnkey (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cnkey VARCHAR(2000) NOT NULL,
    labelname VARCHAR(4000),
    languageid INT NOT NULL
);
CREATE SCHEMA IF NOT EXISTS weaverops;
CREATE TABLE IF NOT EXISTS weaverops.i18n_cndesc_temp (
    id BIGINT NOT NULL PRIMARY KEY,
    cndesc VARCHAR(2000)
);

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
    serverstatus INT DEFAULT -1,
    include_servers VARCHAR(4000),
    sort_order VARCHAR(20),
    enable VARCHAR(10),
    start_server_sh VARCHAR(1000),
    start_server_sh_dir VARCHAR(1000),
    stop_server_sh VARCHAR(1000),
    stop_server_sh_dir VARCHAR(1000),
    install_status INT,
    is_installed INT
);

-- the non-container upgrade (001 UpBatchController)
-- the mutual exclusion of long operations (MonitorCheckService): while api_json is open, check_json may not start
CREATE TABLE IF NOT EXISTS monitor_check (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    api_json VARCHAR(200) NOT NULL,
    check_json VARCHAR(200) NOT NULL,
    memo VARCHAR(200),
    CONSTRAINT uk_monitor_check UNIQUE (api_json, check_json)
);
-- the upgrade packages the monitor holds (UpPackageFileMapper)
CREATE TABLE IF NOT EXISTS UP_PACKAGEFILE (
    pg_code VARCHAR(200) NOT NULL PRIMARY KEY,
    pg_file_name VARCHAR(500),
    pg_type INT DEFAULT 0,
    sys_version VARCHAR(100),
    check_code VARCHAR(200),
    pg_full_path VARCHAR(1000),
    decrypt_pg_full_path VARCHAR(1000),
    pg_size BIGINT,
    pg_status INT DEFAULT 0,
    create_time VARCHAR(30),
    update_time VARCHAR(30)
);

-- the warnings. Data sources of the checks (class_name: the WarnData; result_type 1 boolean,
-- 2 number, 3 text; type oracle/sqlserver/dm rows are the databases those services read), warning
-- options, channels (webhook addresses, WeChat receivers), bans, sent messages, after-operations,
-- the MySQL servers watched (mysqlseting), AI collections, secondev_config, nfs_setting, version logs
CREATE TABLE IF NOT EXISTS monitor_datasource (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(200),
    type VARCHAR(50),
    class_name VARCHAR(500),
    url VARCHAR(1000),
    username VARCHAR(200),
    password VARCHAR(200),
    database_name VARCHAR(200),
    result_type INT
);
CREATE TABLE IF NOT EXISTS warn_center_option (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    warn_name VARCHAR(500),
    datasource_id VARCHAR(64),
    category INT,
    warn_way_id VARCHAR(1000),
    warn_level INT,
    high_limit_value DECIMAL(20, 4),
    middle_limit_value DECIMAL(20, 4),
    low_limit_value DECIMAL(20, 4),
    high_frequency BIGINT,
    middle_frequency BIGINT,
    low_frequency BIGINT,
    conditions VARCHAR(4000),
    contacts VARCHAR(1000),
    solution VARCHAR(4000),
    enable INT
);
CREATE TABLE IF NOT EXISTS warn_center_way (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(200),
    type VARCHAR(100),
    enable INT
);
CREATE TABLE IF NOT EXISTS warn_center_way_employee (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    way_id VARCHAR(64),
    employee_id VARCHAR(200),
    employee_name VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS warn_center_webhook_config (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    way_id VARCHAR(64),
    url VARCHAR(1000)
);
CREATE TABLE IF NOT EXISTS warning_message_ban (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    filter_key VARCHAR(1000),
    end_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS warning_message (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    ip VARCHAR(100),
    title VARCHAR(4000),
    msg_type VARCHAR(64),
    level INT,
    server_id VARCHAR(64),
    time TIMESTAMP,
    in_white_list INT,
    stack_trace LONGTEXT,
    warn_way VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS warn_center_after_operation (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    option_id VARCHAR(64),
    operation_name VARCHAR(200),
    operation_description VARCHAR(1000),
    operation_high INT,
    operation_middle INT,
    operation_low INT,
    operation_type INT,
    operation_class VARCHAR(500),
    create_time TIMESTAMP,
    update_time TIMESTAMP,
    enable INT,
    def INT
);
CREATE TABLE IF NOT EXISTS warn_custom_license (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    option_id VARCHAR(64),
    content VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS warn_ai_analyse_result (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    ip VARCHAR(100),
    type VARCHAR(100),
    content LONGTEXT,
    create_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS table_size (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    table_name VARCHAR(200),
    table_size BIGINT,
    create_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS mysqlseting (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    url VARCHAR(1000),
    mysqlname VARCHAR(200),
    sourceIP VARCHAR(100),
    name VARCHAR(200),
    major VARCHAR(50),
    paw VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS secondev_config (
    datakey VARCHAR(200) NOT NULL PRIMARY KEY,
    datavalue VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS nfs_setting (
    id BIGINT NOT NULL PRIMARY KEY,
    local_path VARCHAR(1000),
    local_machine_id VARCHAR(64),
    nfs_ip VARCHAR(100),
    nfs_path VARCHAR(1000),
    status INT,
    auto_mount_status INT,
    line_content VARCHAR(2000),
    create_time TIMESTAMP,
    update_time TIMESTAMP,
    enable INT
);
CREATE TABLE IF NOT EXISTS monitor_version_logs (
    id INT AUTO_INCREMENT PRIMARY KEY,
    monitor_type VARCHAR(100),
    version VARCHAR(100),
    create_time TIMESTAMP,
    update_time TIMESTAMP,
    memo VARCHAR(4000),
    version_type INT
);

-- resource center, time tops, dashboard, file monitor
-- the databases the services connect to (ConnectionDbManager)
CREATE TABLE IF NOT EXISTS connection_db (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    db_type VARCHAR(50),
    db_name VARCHAR(200),
    ip VARCHAR(100),
    port VARCHAR(20)
);
-- the machines' samples: CPU (ServerOperationRule, CpuInfo), memory (MemInfo, EmeInfo), disks (EntityDisk)
CREATE TABLE IF NOT EXISTS cpu_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    info_time TIMESTAMP,
    total_cpu DOUBLE,
    pid INT,
    p_cpu DOUBLE,
    p_name VARCHAR(1000),
    ip VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS mem_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(100),
    memusage VARCHAR(20),
    info_time VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS entity_disk (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(100),
    shell_path VARCHAR(1000),
    percentage DOUBLE,
    create_time VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS redis_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    redis_name VARCHAR(200),
    redis_qps VARCHAR(20),
    times BIGINT
);
CREATE TABLE IF NOT EXISTS server_cpu_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    server_id VARCHAR(64),
    cpu DOUBLE,
    create_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS machine_cpu_top_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(100),
    pid INT,
    process_name VARCHAR(1000),
    cpu DOUBLE,
    create_time TIMESTAMP
);
-- the file monitor's changes (FileMonitorUtil; type 3 new, 1 changed, 2 gone); FILE_MONITOR_DETAIL is made by its mapper
CREATE TABLE IF NOT EXISTS watch_file_change (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    serverId VARCHAR(64),
    serverName VARCHAR(256),
    filePath VARCHAR(1000),
    type VARCHAR(10),
    changeDate TIMESTAMP
);
-- the dashboard's pages, grids and cards
CREATE TABLE IF NOT EXISTS dashboard_card (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(200),
    data_key VARCHAR(200),
    create_time TIMESTAMP,
    modify_time TIMESTAMP,
    enable INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS dashboard_grid (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    x INT, y INT, w INT, h INT,
    def INT DEFAULT 0,
    create_time TIMESTAMP,
    modify_time TIMESTAMP,
    enable INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS dashboard_card_grid (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    card_id VARCHAR(64),
    grid_id VARCHAR(64),
    create_time TIMESTAMP,
    modify_time TIMESTAMP,
    enable INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS dashboard_model (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(200),
    def INT DEFAULT 0,
    create_time TIMESTAMP,
    modify_time TIMESTAMP,
    enable INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS dashboard_model_grid (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    model_id VARCHAR(64),
    grid_id VARCHAR(64),
    create_time TIMESTAMP,
    modify_time TIMESTAMP,
    def INT DEFAULT 0,
    enable INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS dashboard_model_grid_card (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    model_grid_id VARCHAR(64),
    card_grid_id VARCHAR(64),
    create_time TIMESTAMP,
    modify_time TIMESTAMP,
    def INT DEFAULT 0,
    enable INT DEFAULT 1
);

-- installs, around-service upgrades and migration. The services of the application's
-- installs (micro_server) and the machines they are installed on (server_machine; status 0
-- waiting, 3 installing, 4 installed, 5 failed), the install tasks and their steps, the packages of
-- the system migrations
CREATE TABLE IF NOT EXISTS micro_server (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(64),
    server_name VARCHAR(200),
    chinese_name VARCHAR(200),
    module VARCHAR(200),
    include_service VARCHAR(2000),
    is_merge INT DEFAULT 0,
    deleted INT DEFAULT 0
);
-- the column order is the one the H2 triggers trigger_insert_sm_s / trigger_update_sm_s read by index
CREATE TABLE IF NOT EXISTS server_machine (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    server_type VARCHAR(50),
    server_name VARCHAR(200),
    machine_id VARCHAR(64),
    status INT DEFAULT 0,
    task_id VARCHAR(64),
    product_name VARCHAR(200),
    package_name VARCHAR(500),
    deleted INT DEFAULT 0,
    data_id VARCHAR(200),
    server_port VARCHAR(20),
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP,
    ip VARCHAR(64),
    install_path VARCHAR(1000),
    front_module VARCHAR(200),
    enable INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS server_install_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(64),
    install_type VARCHAR(20),
    stand_alone INT DEFAULT 0,
    status INT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS server_install_step (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(64),
    message VARCHAR(4000),
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS migration_server_message (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    migration_uuid VARCHAR(64),
    servername VARCHAR(200),
    sourcefilename VARCHAR(500),
    deleted INT DEFAULT 0
);

-- the container upgrade's image repositories (UpDockerStateHandler)
CREATE TABLE IF NOT EXISTS up_image_repository (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(200),
    url VARCHAR(500) NOT NULL,
    username VARCHAR(200),
    password VARCHAR(500),
    is_main INT DEFAULT 0,
    create_time VARCHAR(30)
);

-- the sharding manager of the upgrade tools (UpToolsHandler)
CREATE TABLE IF NOT EXISTS up_sharding_info (
    id VARCHAR(64) PRIMARY KEY,
    sharding_name VARCHAR(200),
    db_type VARCHAR(50),
    db_url VARCHAR(1000),
    db_user VARCHAR(200),
    remark VARCHAR(2000),
    create_time VARCHAR(30),
    update_time VARCHAR(30)
);

-- the settings table (MonitorKeyValueManager) and the status-change times of server_info (written by
-- the H2 trigger ServerInfoUpdateTriggerSample); the triggers are created after the tables, at the end of this file.
CREATE TABLE IF NOT EXISTS key_value (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    m_key VARCHAR(200),
    m_value VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS server_info_update_status_time (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    update_time TIMESTAMP
);

-- the UP_* tables of 001's upgrade mappers (infrastructure/mapper), H2 forms of their MySQL DDL
CREATE TABLE IF NOT EXISTS up_sqlexecutelog (
    id DECIMAL(20,0) PRIMARY KEY,
    sqlfilename VARCHAR(300) NOT NULL,
    server_name VARCHAR(128),
    db_name VARCHAR(100) NOT NULL,
    data_id VARCHAR(100),
    ip VARCHAR(64),
    message VARCHAR(550),
    task_id VARCHAR(64),
    server_id VARCHAR(64),
    sqlfilepath VARCHAR(350) NOT NULL,
    upgnames VARCHAR(550),
    err_count INT DEFAULT 0,
    skip_count INT DEFAULT 0,
    exec_detail VARCHAR(2500),
    db_url VARCHAR(850),
    exectime DATETIME DEFAULT CURRENT_TIMESTAMP,
    deleted INT DEFAULT 0
);
CREATE INDEX IF NOT EXISTS up_sqlexecutelog_index_sqlfilename ON up_sqlexecutelog(sqlfilename);
CREATE INDEX IF NOT EXISTS up_sqlexecutelog_index_db_name ON up_sqlexecutelog(db_name);
CREATE TABLE IF NOT EXISTS up_scriptmatch (
    id DECIMAL(20,0) PRIMARY KEY,
    sqlfile_id VARCHAR(64),
    script_id VARCHAR(64),
    rule_desc VARCHAR(800)
);
CREATE TABLE IF NOT EXISTS up_sqlfilematch (
    id DECIMAL(20,0) PRIMARY KEY,
    sqlfile_id VARCHAR(64),
    task_id VARCHAR(64),
    sqlfilename VARCHAR(300),
    db_name VARCHAR(200),
    signed INT
);
CREATE TABLE IF NOT EXISTS up_dbinforelation (
    id DECIMAL(20,0) PRIMARY KEY,
    server_name VARCHAR(128),
    db_name VARCHAR(100) NOT NULL,
    db_ip VARCHAR(64),
    data_id VARCHAR(150),
    server_id VARCHAR(64),
    ip VARCHAR(64),
    db_url VARCHAR(850),
    create_time DATETIME,
    update_time DATETIME
);
CREATE TABLE IF NOT EXISTS up_backuprecord (
    id DECIMAL(20,0) PRIMARY KEY,
    server_name VARCHAR(64),
    bak_date VARCHAR(64),
    bak_name VARCHAR(128),
    upgrade_package_num VARCHAR(128),
    server_id VARCHAR(128),
    task_id VARCHAR(128),
    bakfile_status VARCHAR(32),
    ip VARCHAR(64),
    install_path VARCHAR(256)
);
CREATE INDEX IF NOT EXISTS up_backuprecord_index_id ON up_backuprecord(id);

-- the H2 triggers that copy server_machine rows into server_info and record server_info status changes
-- (the database manager drops them before it restores these tables; the next start creates them again)
CREATE FORCE TRIGGER IF NOT EXISTS trigger_insert_sm_s AFTER INSERT ON server_machine FOR EACH ROW
    CALL 'weaver.monitor.rule.common.h2.trigger.ServerMachineInsertTriggerSample';
CREATE FORCE TRIGGER IF NOT EXISTS trigger_update_sm_s AFTER UPDATE ON server_machine FOR EACH ROW
    CALL 'weaver.monitor.rule.common.h2.trigger.ServerMachineUpdateTriggerSample';
CREATE FORCE TRIGGER IF NOT EXISTS trigger_update_si_s AFTER UPDATE ON server_info FOR EACH ROW
    CALL 'weaver.monitor.rule.common.h2.trigger.ServerInfoUpdateTriggerSample';
