/*
 * Besides the inherited CRUD methods, findPermission inner-joins monitor_menu to monitor_role_menu
 * and returns the full menu rows linked to one role id. A role with no links yields an empty list,
 * and since there is no DISTINCT, a menu linked twice appears twice.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.entity.MonitorRoleMenu;

public interface MonitorRoleMenuMapper extends BaseMapper<MonitorRoleMenu> {
    /**
     * 获取权限
     *
     * @param roleId
     * @return
     */
    @Select("select m1.* from monitor_menu m1 inner  join monitor_role_menu mrm on m1.id = mrm.menu_id where mrm.role_id=#{roleId};")
    List<MonitorMenu> findPermission(@Param("roleId") Long roleId);
}
