/*
 * Two database deployment kinds, normal and docker, each storing its own name.
 */
package weaver.monitor.rule.common.constant;

public enum  DBDeployType {

    normal("normal"),

    docker("docker");

    private String type;

    DBDeployType(String type) {
        this.type = type;
    }
}
