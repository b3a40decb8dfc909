/*
 * Values of container.kubernetes.tools; K8s compares them ignoring case, defaulting to API.
 */
package weaver.monitor.k8s.common;

public enum ToolsName  {
    KUBECTL, API, ;

    private String name ;

}
