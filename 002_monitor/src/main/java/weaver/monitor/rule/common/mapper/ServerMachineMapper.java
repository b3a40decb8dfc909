/*
 * Reads server_machine rows joined with micro_server, and in some queries with machine_info or
 * system_node, to list modules, Chinese names and a system-view list. The module queries keep only
 * enabled, undeleted rows with status 4 and return ServerMachineModuleDTO. The machine lists
 * attach chinese_name through a left join on server_name and task_id. In the system-view query,
 * the WHERE conditions on server_machine drop system_node rows that have no matching machine.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.ServerChineName;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.vo.dto.ServerMachineModuleDTO;

/**
 * @desc 服务机器mapper
 */
public interface ServerMachineMapper extends BaseMapper<ServerMachine> {
    /**
     * Only micro_server rows with is_merge = 1 count here. machine_info adds no columns; its join
     * only drops machines whose machine_id has no machine_info row. Grouping yields one row per
     * server_name and module pair.
     */
    @Select("select * from (SELECT sm.*,ms.module FROM server_machine sm,micro_server ms,machine_info mi WHERE sm.server_name = ms.server_name AND sm.machine_id = mi.id AND sm.`enable` = 1 AND sm.deleted = 0 AND sm.status = 4 AND ms.is_merge =1) as a group by a.server_name,a.module")
    List<ServerMachineModuleDTO> selectMergeServerMachineModule();

    /**
     * The name filter is dropped when input is null or empty; otherwise input "auth" matches a
     * server_name such as "user-auth-service". Unlike the merge query, this one also requires
     * ms.deleted = 0 and groups by id, so each machine row stays separate.
     */
    @Select({
            "<script>",
            "select *\n" +
                    "from (SELECT sm.*, ms.module\n" +
                    "      FROM server_machine sm,\n" +
                    "           micro_server ms,\n" +
                    "           machine_info mi\n" +
                    "      WHERE sm.server_name = ms.server_name\n" +
                    "        AND sm.machine_id = mi.id\n" +
                    "        AND sm.`enable` = 1\n",
            "        AND sm.`status` = 4\n",
            "   <if test='input!=null and !input.isEmpty()'>",
            "        AND sm.server_name like CONCAT('%',#{input},'%')\n",
            "   </if>",
            "        AND sm.deleted = 0 AND ms.deleted = 0) as a\n" +
                    "group by a.id,a.server_name, a.module",
            "</script>"
    })
    List<ServerMachineModuleDTO> selectAllServerMachineModule( @Param("input") String input);


    /**
     * The s2.deleted condition sits in the ON clause, so machines without a live micro_server row
     * still appear, with a null chineseName. DISTINCT removes only fully identical rows.
     */
    @Select(" select distinct s1.*,s2.chinese_name as chineseName from server_machine s1 left JOIN micro_server s2 on s1.server_name =s2.server_name and s1.task_id=s2.task_id   and s2.deleted=0 where  s1.deleted=0 and s1.enable=1;")
    List<ServerMachine> selectMachineAll();

    /**
     * Returns server_name and chinese_name pairs for every undeleted micro_server row.
     */
    @Select(("     select server_name,chinese_name from micro_server where deleted = 0"))
    List<ServerChineName> selectChineseNameByMicro();


    //供系统视图使用
    @Select("   SELECT distinct \n" +
            "    s3.area_id As areaId,s1.*,\n" +
            "    s2.chinese_name AS chineseName\n" +
            "            FROM\n" +
            "    system_node s3\n" +
            "    LEFT JOIN server_machine s1 ON s3.node_id = s1.id\n" +
            "    LEFT JOIN micro_server s2 ON s1.server_name = s2.server_name and s1.task_id=s2.task_id  \n" +
            "    AND s2.deleted = 0\n" +
            "    WHERE\n" +
            "    s1.deleted = 0\n" +
            "    AND s1.ENABLE =1 ")
    List<ServerMachine> selectMachineAllForSystemView();
}
