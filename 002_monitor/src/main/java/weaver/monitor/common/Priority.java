package weaver.monitor.common;

/**
 * Priority of a scheduled rule; toInt gives the Quartz trigger priority (Quartz's default is 5).
 */
public enum Priority {
    LOW_LEVEL(1), DEFALUT_LEVEL(5), HIGH_LEVEL(10);

    private final int level;

    Priority(int level) {
        this.level = level;
    }

    public int toInt() {
        return level;
    }

    /**
     * The constant whose name matches the text, ignoring case; the default for blank or unknown text.
     */
    public static Priority toPriority(String text, Priority defaultPriority) {
        if (text != null) {
            for (Priority priority : values()) {
                if (priority.name().equalsIgnoreCase(text.trim())) {
                    return priority;
                }
            }
        }
        return defaultPriority;
    }
}
