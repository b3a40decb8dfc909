/*
 * Handles resource-center requests for servers, machines and database connections. Server listings
 * and counts come from server_machine joined to machine_info, and they only cover rows of the
 * task_id on the newest non-deleted, enabled server_machine row. Paged listings and counts are
 * returned to the caller. Search results and connection lists are pushed to the page named by
 * "targetPage" as websocket messages, run on the shared resourceCenterSocketThreadPool, so the
 * return value only reports whether the push was queued.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.cluster.ResourceCenterServiceBase;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.AnsibleUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Each public method takes a request body map keyed by string and casts its entries itself, so a
 * value of the wrong type makes the cast throw.
 */
public class ResourceCenterService extends RcBaseService{

private static final Logger logger = Logger.getLogger(ResourceCenterService.class);

    /**
     * Fetched from the Spring context when the instance is built; only serverCount, init_bak and
     * searchMachine use it directly, while the paged queries go through JdbcTemplateUtil.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Returns one page of servers from the latest task, narrowed to the machines whose IPs appear
     * in searchInput; defaults to page 1 of 10 when paging values are absent, and returns null if
     * the query throws.
     */
    public Object moreServer(Map<String, Object> requestBody) {
        Integer size = (Integer) requestBody.get("pageSize");
        Integer currentPage = (Integer) requestBody.get("currentPage");
        Integer serverStatus = (Integer) requestBody.get("serverStatus");
        String searchInput = (String) requestBody.get("searchInput");

        List<String> keywords = new ArrayList<>();

        //设置默认分页参数
        if (size == null) {
            size = 10;
        }
        if (currentPage == null) {
            currentPage = 1;
        }



        // 解析关键词
        if (StringUtils.isNotEmpty(searchInput)) {
            try {
                // A split on single whitespace characters, so "a  b" gives "a", "", "b"; trailing
                // empty tokens are dropped by String.split.
                keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 按IP查询机器ID
        List machineIds = new ArrayList<>();
            // One lookup per keyword, in keyword order, so the IN list gets exactly as many
            // placeholders as there were keywords.
            for (String ip : keywords) {
                machineIds.add(MachineInfoManager.getInstance().getMachineIdByIp(ip));
            }


        PageInfo<Object> pageInfo = null;

        try {

            // 构建动态SQL查询
            List<Object> params = new ArrayList<>();
            String sql;

            // With no search input the keyword list is empty, no IDs are collected, and the
            // unfiltered branch lists every server of the latest task.
            if (machineIds != null && !machineIds.isEmpty()) {
                String placeholders = String.join(",", Collections.nCopies(machineIds.size(), "?"));
                // The subquery picks the task_id of the most recently created active row, so only
                // servers recorded for that newest task are listed, newest first and then by
                // status descending.
                sql = "select s.*,m.ip from server_machine s left join machine_info m on  s.machine_id=m.id  " +
                        "where machine_id in ( " + placeholders + " ) " +
                        "and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                        "and deleted=0 and m.enable=1  order by create_time desc,status desc";
                params.addAll(machineIds);

            } else {

                sql = "select s.*,m.ip from server_machine s left join machine_info m on  s.machine_id=m.id  " +
                        "where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                        "and deleted=0 and m.enable=1  order by create_time desc,status desc";
            }

            // params is filled only in the IN branch, so this chooses the overload without bind
            // arguments exactly when no machine IDs were given.
            if (params.isEmpty()) {
                pageInfo = JdbcTemplateUtil.queryListForPage(sql, currentPage, size);
            } else {
                pageInfo = JdbcTemplateUtil.queryListForPage(sql, params.toArray(), currentPage, size);
            }

        }catch (Exception e){
            logger.error("Unexpected error occur at moreServer of ResourceCenterService, cause: ", e);
        }

        return pageInfo;

    }

    /**
     * Returns a fixed 20-row page of enabled machines by sort_order and, separately, pushes every
     * connection record to targetPage; a missing currentPage fails on unboxing, is logged, and
     * null is returned.
     */
    public Object getMahcineList(Map<String, Object> requestBody){
        PageInfo<Object> pageInfo = null;

        try {

            String targetPage = (String) requestBody.get("targetPage");
            int currentPage=(Integer)requestBody.get("currentPage");
            pageInfo=JdbcTemplateUtil.queryListForPage("select * from MACHINE_INFO where enable=1 order by sort_order", currentPage, 20);
            List<ConnectionDb> dbs=ConnectionDbManager.getInstance().getAllConnectionInfo();

            // The push runs on the pool and may finish after this method has returned the page;
            // the caller does not wait for it.
            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(() -> {SendWsProcessor.getInstance().sendWebsocket(targetPage,"connectionInfo",dbs);});

        }catch (Exception e){
            logger.error("Unexpected error occur at init of ResourceCenterService, cause: ", e);
        }
        return pageInfo;
    }

    /**
     * Pushes the enabled machine list, then one serverInfos message per machine that has server
     * records, then all connections; returns true only if every step was queued without an
     * exception.
     */
    public Object init_bak(Map<String, Object> requestBody){
        boolean success=false;
        try {
            String targetPage = (String) requestBody.get("targetPage");
            List<Map<String, Object>> result=jdbcTemplate.queryForList("select * from MACHINE_INFO where enable=1 order by sort_order ");
            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(() -> {SendWsProcessor.getInstance().sendWebsocket(targetPage,"machineInfo",result);});
            int len=result.size();

            for (int i=0;i<len;i++) {
                Map<String,Object> machineInfo=result.get(i);

                // The IP is concatenated with an empty string, so a null ip is looked up as the
                // text "null" rather than throwing.
                List<ServerInfo> serverInfos=ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(machineInfo.get("ip")+"");
                if(serverInfos!=null){
                    MonitorIp.serverInfoSort(serverInfos);
                    // A new map is built on each iteration because every queued lambda captures
                    // its own map and sends it later.
                    final Map<String,Object> rs=new HashMap<>();
                    rs.put("serverinfos",serverInfos);
                    rs.put("ip",machineInfo.get("ip"));
                    ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(() -> {SendWsProcessor.getInstance().sendWebsocket(targetPage,"serverInfos",rs);});
                }
            }

            List<ConnectionDb> dbs=ConnectionDbManager.getInstance().getAllConnectionInfo();
            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(() -> {SendWsProcessor.getInstance().sendWebsocket(targetPage,"connectionInfo",dbs);});



            success=true;
        }catch (Exception e){
            logger.error("Unexpected error occur at init of ResourceCenterService, cause: ", e);
        }
        return success;
    }

    /**
     * Pushes the connections where any search token occurs in the name, IP, port or type; it
     * returns false only for a null input and true otherwise, even when nothing matches.
     */
    public Object searchDb(Map<String, Object> requestBody){
        final String input=(String) requestBody.get("input");
        final String targetPage = (String) requestBody.get("targetPage");
        if(input==null){
            return false;
        }
        // Holds the IDs already added, so a connection appears once even if the source list
        // repeats an ID.
        Set<String> rsId=new HashSet<>();
        List<ConnectionDb> rs=new ArrayList<>();

        List<String> ins=new ArrayList<>();
        // Splits on runs of spaces after trimming. An empty input yields an empty token, which
        // every field contains, so all connections match.
        ins=Arrays.asList(input.trim().split(" +"));
        List<ConnectionDb> dbs=ConnectionDbManager.getInstance().getAllConnectionInfo();

        for (ConnectionDb connectionDb : dbs) {
            for (String in : ins) {
                // For input "mysql 3306", a connection of type mysql matches on the first token,
                // and the break skips the remaining tokens for it.
                if (connectionDb.getDbName().contains(in)
                        || connectionDb.getIp().contains(in)
                        || (connectionDb.getPort() + "").contains(in)
                        || connectionDb.getDbType().contains(in)) {
                    if(!rsId.contains(connectionDb.getId())){
                        rsId.add(connectionDb.getId());
                        rs.add(connectionDb);
                    }
                    break;
                }
            }
        }
        ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(() -> {SendWsProcessor.getInstance().sendWebsocket(targetPage,"connectionInfo",rs);});
        return true;
    }
    /**
     * Delegates the search to MonitorIp.searchServerNoPage, adds the last space-separated token
     * under "ip", and pushes the result as a serverInfos message.
     */
    public Object searchServer(Map<String, Object> requestBody){
        final String input=(String)requestBody.get("input");
        final String targetPage = (String) requestBody.get("targetPage");
        if(requestBody.get("input")!=null){
            final Map<String,Object> rs=new MonitorIp().searchServerNoPage(requestBody);
            String[] inps=input.split(" ");
            // For "web app" the ip entry becomes "app"; input made only of spaces splits to an
            // empty array, which is why the length guard falls back to "".
            rs.put("ip",inps.length>0?inps[inps.length-1]:"");
            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(() -> {SendWsProcessor.getInstance().sendWebsocket(targetPage,"serverInfos",rs);});
            return true;
        }

        return false;
    }

    /**
     * Counts the latest task's servers for each status from 0 to 5, optionally limited to the
     * given machine IDs; the map is filled only after all six queries succeed, so any failure
     * returns it empty.
     */
    public Object serverCount(Map<String, Object> requestBody) {
        Map<Integer,Integer> rs =new HashMap<>();

        try {
            List machineIds = (List) requestBody.get("machineIds");

                String sql = "";
                if (machineIds != null && !machineIds.isEmpty()) {
                    String placeholders = String.join(",", Collections.nCopies(machineIds.size(), "?"));
                    String baseSql = "select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  " +
                            "where machine_id in ( " + placeholders + " ) " +
                            "and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                            "and status=? and deleted=0 and m.enable=1";

                    // The machine IDs come first and the status last, matching the placeholder
                    // order of the IN list followed by status=?.
                    Object[] params = machineIds.toArray();

                    int c0 = jdbcTemplate.queryForObject(baseSql, Integer.class, withStatus(params, 0));
                    int c1 = jdbcTemplate.queryForObject(baseSql, Integer.class, withStatus(params, 1));
                    int c2 = jdbcTemplate.queryForObject(baseSql, Integer.class, withStatus(params, 2));
                    int c3 = jdbcTemplate.queryForObject(baseSql, Integer.class, withStatus(params, 3));
                    int c4 = jdbcTemplate.queryForObject(baseSql, Integer.class, withStatus(params, 4));
                    int c5 = jdbcTemplate.queryForObject(baseSql, Integer.class, withStatus(params, 5));

                    rs.put(0,c0);
                    rs.put(1,c1);
                    rs.put(2,c2);
                    rs.put(3,c3);
                    rs.put(4,c4);
                    rs.put(5,c5);
                } else {
                    // Without IDs, the status value is written into each query string, so no bind
                    // arguments are needed.
                    int c0 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  " +
                            "where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                            "and status=0 and deleted=0 and m.enable=1", Integer.class);
                    int c1 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  " +
                            "where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                            "and status=1 and deleted=0 and m.enable=1", Integer.class);
                    int c2 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  " +
                            "where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                            "and status=2 and deleted=0 and m.enable=1", Integer.class);
                    int c3 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  " +
                            "where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                            "and status=3 and deleted=0 and m.enable=1", Integer.class);
                    int c4 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  " +
                            "where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                            "and status=4 and deleted=0 and m.enable=1", Integer.class);
                    int c5 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  " +
                            "where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) " +
                            "and status=5 and deleted=0 and m.enable=1", Integer.class);

                    rs.put(0, c0);
                    rs.put(1, c1);
                    rs.put(2, c2);
                    rs.put(3, c3);
                    rs.put(4, c4);
                    rs.put(5, c5);
                }

        } catch (Exception e) {
            logger.error("Unexpected error occur at serverCount of ResourceCenterService, cause: ", e);
        }

        return rs;
    }

    // 在机器ID参数之后追加状态参数
    private static Object[] withStatus(Object[] params, int status) {
        // Example: params [7, 9] with status 3 becomes [7, 9, 3]; the source array is left
        // unchanged, so each of the six calls can reuse it.
        Object[] args = Arrays.copyOf(params, params.length + 1);
        args[params.length] = status;
        return args;
    }


    /**
     * Pushes up to 15 enabled machines whose IP or name contains every whitespace-separated token,
     * ANDed together; all-whitespace input splits to nothing and returns false, while "" splits to
     * one empty token whose "%%" pattern matches every machine.
     */
    public Object searchMachine(Map<String, Object> requestBody){
        String input=(String) requestBody.get("input");
        final String targetPage = (String) requestBody.get("targetPage");
        if(input!=null){
            String[] inputs=input.split("\\s");

            String sql="";
            List<Object> params=new ArrayList<>();

            if(inputs.length==0){
                return false;
            }else if(inputs.length>1){
                String sql1="select * from MACHINE_INFO where enable=1 ";
                String sql3="order by sort_order limit 15";
                StringBuffer sql2=new StringBuffer();
                // Each token adds its own bracketed pair of LIKE conditions with two bind values,
                // so "db web" needs four values in this order.
                for (String ins : inputs) {
                    sql2.append(" and (ip like ? or machine_name like ?)");
                    params.add("%"+ins+"%");
                    params.add("%"+ins+"%");
                }
                sql=sql1+sql2.toString()+sql3;
            }else{
                sql="select * from MACHINE_INFO where enable=1 and ( ip like ? or machine_name like ?) order by sort_order limit 15";
                params.add("%"+inputs[0]+"%");
                params.add("%"+inputs[0]+"%");
            }

            List<Map<String,Object>> resultTmp=jdbcTemplate.queryForList(sql,params.toArray());
            final List<Map<String,Object>> result=new ArrayList<>();
            // Looks only for the first row carrying this machine name and moves it, if kept, ahead
            // of the rest.
            for(int i=0,len=resultTmp.size();i<len;i++){
                /**
                 * 运维平台主节点仅在有ansible信息时保留，并排在结果最前面
                 */
                String machineName=(String)resultTmp.get(i).get("machine_name");

                if("运维平台主节点".equals(machineName)){
                    String ansibleInfo= AnsibleUtil.getAnsibleInfoByIp((String) resultTmp.get(i).get("ip"));
                    if(!StringUtil.isEmpty(ansibleInfo)){
                        result.add(resultTmp.get(i));
                    }
                    // The row is dropped from the remaining list whether or not it was kept, so it
                    // appears at most once; breaking right after the removal means the shifted
                    // indexes are never read.
                    resultTmp.remove(i);
                    break;
                }
            }
            // The remaining rows keep the sort_order given by the query after the optional leading
            // row.
            result.addAll(resultTmp);
            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(() -> {SendWsProcessor.getInstance().sendWebsocket(targetPage,"machineInfo",result);});
            return true;
        }

        return false;
    }

}
