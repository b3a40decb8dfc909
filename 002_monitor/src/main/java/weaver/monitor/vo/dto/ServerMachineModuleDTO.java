/*
 * Lombok data holder with twenty-one fields, all boxed or String and so nullable; it can be
 * created through the builder, the all-fields constructor, or empty construction plus setters.
 */
package weaver.monitor.vo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class ServerMachineModuleDTO {
    private String id;
    private String serverType;
    private String serverName;
    private String ip;
    /**
     * Kept separately from serverstatus; equals and hashCode compare both.
     */
    private Integer status;
    private String taskId;
    private String productName;
    private String serverPort;
    private String installPath;
    private String chineseName;
    private String packageName;
    private String group;
    private String dataId;
    private String desc;
    private String module;
    private String frontModule;
    /**
     * Integer here, while ifMerge and ifAllinone are Strings; nothing in this class derives one
     * from another.
     */
    private Integer isMerge;
    private String ifAllinone;
    private String ifMerge;
    private Integer serverstatus;
    private String version;
}
