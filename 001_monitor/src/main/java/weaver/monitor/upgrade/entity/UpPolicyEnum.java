package weaver.monitor.upgrade.entity;

/**
 * How the selected servers are split into upgrade batches.
 */
public enum UpPolicyEnum {
    /** all servers in one batch */
    BATCH("batch", "批量升级"),
    /** two batches, each clustered service keeping instances running (policy.Half) */
    HALF("half", "半量升级");

    private final String key;
    private final String name;

    UpPolicyEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public static UpPolicyEnum fromKey(String key) {
        for (UpPolicyEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return BATCH;
    }
}
