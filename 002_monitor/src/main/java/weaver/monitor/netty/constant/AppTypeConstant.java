/*
 * Enumerates application types, each with a display name returned by getName.
 */
package weaver.monitor.netty.constant;

public enum AppTypeConstant {

    EMONITOR("Emonitor"),

    E10("E10"),

    EM7("Em7"),

    ESEARCH("Esearch");

    private String name;

    AppTypeConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
