package weaver.monitor.upgrade.entity;

/**
 * The step an upgrade task is at (UpTask.status); its key is the "step" the page shows.
 */
public enum UpStatusEnum {
    CREATED("createTask"),
    PACKAGE_CHOSEN("uploadPackage"),
    CHECK_CODE_VERIFIED("verifyCheckCode"),
    SERVERS_SELECTED("selectServers"),
    PACKAGE_TRANSFERRED("transferPackage"),
    DB_CHECKED("checkDB"),
    UPGRADING("autoUpgrade"),
    FAILED("failed"),
    SUCCESS("upgradeSuccess"),
    STOPPED("stopUpgrade");

    private final String key;

    UpStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
