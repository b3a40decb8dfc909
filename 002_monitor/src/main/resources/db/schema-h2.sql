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
