/*
 * Enumerates the two run modes, microservice and monomer service, each with a display name.
 */
package weaver.monitor.netty.constant;

public enum RunTypeConstant {

    MICROSERVICE("MicroService"),

    MONOMERSERVICE("MonomerService");

    private String name;

    RunTypeConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
