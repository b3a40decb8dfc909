package weaver.monitor.upgrade.entity;

/**
 * How the upgraded application is deployed; the upgrade controllers mark their answers with it.
 */
public enum ContainerTypeEnum {
    NO_CONTAINER("0"),
    K8S("1");

    private final String key;

    ContainerTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
