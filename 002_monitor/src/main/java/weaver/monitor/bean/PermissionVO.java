package weaver.monitor.bean;

import com.baomidou.mybatisplus.annotation.TableField;

import java.util.List;

import lombok.Data;

/**
 * Base of the view objects that carry the current user's permissions on them. Not a table column.
 */
@Data
public class PermissionVO {
    @TableField(exist = false)
    private List<PermissionDTO> permissions;
}
