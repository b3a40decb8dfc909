/*
 * Serializable Lombok data holder of three String values for one permission, built through the
 * generated builder or either constructor.
 */
package weaver.monitor.bean;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PermissionDTO implements Serializable {
    /**
     * 权限名称
     */
    private String permissionName;
    /**
     * 权限url
     */
    private String permissionUrl;
    /**
     * 权限
     */
    private String permission;
}
