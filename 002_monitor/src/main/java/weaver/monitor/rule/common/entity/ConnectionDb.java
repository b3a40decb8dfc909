/*
 * Holds one database connection target as text fields; Lombok @Data supplies getters, setters,
 * equals, hashCode and toString.
 */
package weaver.monitor.rule.common.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * A database a service connects to.
 */
@Data
public class ConnectionDb implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String dbType;

    private String dbName;

    private String ip;

    private String port;
}
