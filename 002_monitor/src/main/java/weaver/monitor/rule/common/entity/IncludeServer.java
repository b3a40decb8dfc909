/*
 * Holds four string fields for a service entry; Lombok generates accessors, equals/hashCode,
 * toString, a no-argument constructor and a builder.
 */
package weaver.monitor.rule.common.entity;

/**
 * 一体化包中包含的服务实体类
 */
@lombok.Data
@lombok.NoArgsConstructor
public class IncludeServer {
    /**
     * 服务名称
     */
    private String serverName;
    /**
     * 服务中文名称
     */
    private String chineseName;
    /**
     * 服务所属模块
     */
    private String module;
    /**
     * 服务描述
     */
    private String desc;

    /**
     * Placing the builder on this constructor makes builder().build() route all four values
     * through it.
     */
    @lombok.Builder
    public IncludeServer(String serverName, String chineseName, String module, String desc) {
        this.serverName = serverName;
        this.chineseName = chineseName;
        this.module = module;
        this.desc = desc;
    }
}
