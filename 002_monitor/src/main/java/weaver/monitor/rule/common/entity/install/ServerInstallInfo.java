/*
 * Maps one row of the server_install_info table through MyBatis-Plus, with each annotated field
 * tied to the named column. Fields without @TableField, such as id, module and taskId, fall back
 * to MyBatis-Plus default naming. Getters and setters store and return values as given, with no
 * checks or conversion. Most flags are kept as strings, while isNeed and initXmx are primitives
 * and so read as false and 0 until set.
 */
package weaver.monitor.rule.common.entity.install;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

@TableName("server_install_info")
public class ServerInstallInfo {
    /**
     * With no annotation, MyBatis-Plus by default takes a field named id as the table's primary
     * key.
     */
    private Integer id;
    @TableField(value = "server_type")
    private String serverType;
    @TableField(value = "server_name")
    private String serverName;
    @TableField(value = "install_path")
    private String installPath;
    @TableField(value = "is_merge")
    private String isMerge;
    @TableField(value = "include_service")
    private String includeService; // 如果是云平台，需要提供该服务的列表，如云平台 kz,cls,cnnode
    @TableField(value = "main_db")
    private String mainDb;
    @TableField(value = "project_name")
    private String projectName; //项目名称
    @TableField(value = "chinese_name")
    private String chineseName;//中文名
    @TableField(value = "package_name")
    private String packageName;//包名
    /**
     * The column name is wrapped in backticks because desc is an SQL keyword and would break
     * generated statements if left bare.
     */
    @TableField(value = "`desc`")
    private String desc;//描述
    @TableField(value = "data_id")
    private String dataId; // nacos id
    /**
     * As a primitive long this can never be null, so an unset value reads as 0 rather than as
     * missing.
     */
    @TableField(value = "init_xmx")
    private long initXmx; // 初始化堆内存
    private String module; // 模块
    /**
     * Because of the is prefix, the accessors below are isNeed and setNeed, so bean-style tools
     * see the property as need.
     */
    @TableField(value = "is_need")
    private boolean isNeed; // 是否需要安装
    @TableField(value = "front_module")
    private String frontModule;
    @TableField(value = "dependent_service")
    private String dependentService;
    @TableField(value = "if_allinone")
    private String ifAllinone; //是否将该服务放到allinone中
    @TableField(value = "if_merge")
    private String ifMerge;

    /**
     * Unannotated like module, so it is mapped under the default column naming.
     */
    private String taskId;//任务id

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getIsMerge() {
        return isMerge;
    }

    public void setIsMerge(String isMerge) {
        this.isMerge = isMerge;
    }

    public String getIncludeService() {
        return includeService;
    }

    public void setIncludeService(String includeService) {
        this.includeService = includeService;
    }

    public String getMainDb() {
        return mainDb;
    }

    public void setMainDb(String mainDb) {
        this.mainDb = mainDb;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getChineseName() {
        return chineseName;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public long getInitXmx() {
        return initXmx;
    }

    public void setInitXmx(long initXmx) {
        this.initXmx = initXmx;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /**
     * Together with setNeed, this pair exposes the JavaBeans property need, not isNeed, which
     * matters to any code that binds fields by name.
     */
    public boolean isNeed() {
        return isNeed;
    }

    public void setNeed(boolean need) {
        isNeed = need;
    }

    public String getFrontModule() {
        return frontModule;
    }

    public void setFrontModule(String frontModule) {
        this.frontModule = frontModule;
    }

    public String getDependentService() {
        return dependentService;
    }

    public void setDependentService(String dependentService) {
        this.dependentService = dependentService;
    }

    public String getIfAllinone() {
        return ifAllinone;
    }

    public void setIfAllinone(String ifAllinone) {
        this.ifAllinone = ifAllinone;
    }

    /**
     * ifMerge and isMerge are separate columns, if_merge and is_merge, and each is set on its own;
     * nothing in this class keeps the two in step.
     */
    public String getIfMerge() {
        return ifMerge;
    }

    public void setIfMerge(String ifMerge) {
        this.ifMerge = ifMerge;
    }

}
