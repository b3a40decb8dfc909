/*
 * Serves the menu lookups behind role-based access. Besides the inherited CRUD methods,
 * selectListMenu walks monitor_user_role to monitor_role and monitor_role_menu, then to
 * monitor_menu, for one user. A row is kept only when both its role and its menu have status 0, so
 * despite the LEFT JOINs, a user role with no matching role or menu row drops out. The search text
 * is wrapped as %search% and matched against menu_name or remark; an empty string matches every
 * non-null name, while a null search makes CONCAT yield NULL, so nothing matches. DISTINCT
 * collapses a menu granted through several roles into one row.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.HashSet;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.MonitorMenu;

public interface MonitorMenuMapper extends BaseMapper<MonitorMenu> {

    List<String> selectPermsByUserId(Integer userId);


    /**
     * 按用户查出可用菜单，并按菜单名或备注模糊匹配
     * @param userid
     * @param search
     * @return
     */
    @Select("   SELECT\n" +
            "            DISTINCT m.*\n" +
            "        FROM\n" +
            "            monitor_user_role ur\n" +
            "                LEFT JOIN `monitor_role` r ON ur.`role_id` = r.`id`\n" +
            "                LEFT JOIN `monitor_role_menu` rm ON ur.`role_id` = rm.`role_id`\n" +
            "                LEFT JOIN `monitor_menu` m ON m.`id` = rm.`menu_id`\n" +
            "        WHERE\n" +
            "            user_id = #{userid}\n" +
            "          AND r.`status` = 0\n" +
            "          AND m.`status` = 0\n" +
            "          AND (m.menu_name LIKE CONCAT('%', #{search}, '%') OR m.remark LIKE CONCAT('%', #{search}, '%'))")
    HashSet<MonitorMenu> selectListMenu(@Param("userid") Integer userid, @Param("search") String search);
}
