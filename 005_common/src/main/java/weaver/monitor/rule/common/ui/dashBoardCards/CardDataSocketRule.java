/*
 * Pushes dashboard data over websockets to each page registered in a shared per-page settings
 * cache. Callers record a page's chart settings through putCache. Each run of process walks the
 * cached pages, drops those with no one online, and sends two messages per page: a status bundle,
 * then a chart bundle. The chart bundle comes from ELK queries when an elasticsearch monitor
 * server was found, and from report-style top-N services otherwise; both kinds end with warning
 * and server-load cards. Each data source is fetched in its own try block, so one failure only
 * leaves out that entry.
 */
package weaver.monitor.rule.common.ui.dashBoardCards;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.elk.collect.DashboardDataQuerier;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.SystemInfoService;
import weaver.monitor.rule.common.ui.services.TimeTopService;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.vo.input.CptTopIptVO;
import weaver.monitor.vo.input.DBTimeTopIptVO;
import weaver.monitor.vo.input.MemInfoIptVO;
import weaver.monitor.vo.input.RedisTopIptVO;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketServer;

/**
 * 首页相关数据的推送
 */
public class CardDataSocketRule extends CronScheduleRuleTemplate{

    /**
     * 缓存
     * key => targetPage
     * value => map:  key =>缓存名,  value=>时间次数等
     */
    public static ConcurrentHashMap<String, Map<String, Object>> dataCache = new ConcurrentHashMap<>();

    /**
     * Starts true, so the ELK charts are queried until the server lookup below finds no available
     * elasticsearch servers. A later lookup that finds servers sets it back to true.
     */
    private static boolean elkEnv = true;
    /**
     * Gates the elasticsearch server lookup: the lookup runs when count is 0 or greater than 60,
     * and the finally block puts count back to 0 after each lookup.
     */
    private static int count = 0;

    @Override
    public void process() {
        if(count == 0 || count > 60){
            //检查是不是elk环境
            try {
                // The result decides elkEnv for this run and later runs: null or an empty list
                // turns the ELK charts off, and any server turns them on. An exception here leaves
                // elkEnv unchanged and, since there is no catch, leaves process after the finally
                // resets count.
                List<ServerInfo> serverInfos = AroundServerAction.getInstance().getAvailableMonitorServer("elasticsearch");
                if(serverInfos == null || serverInfos.size() == 0 ){
                    elkEnv = false;
                }else{
                    elkEnv = true;
                }
            }finally {
                count =0;
            }
        }

        // The outer catch silently ends the pass, so an exception outside the per-entry try
        // blocks, such as one from sendWebsocket, skips every page not yet handled in this run.
        try {
            //待推送数据
            Map<String, Object> rs = new HashMap<>();
            SystemInfoService systemInfoService = SystemInfoService.getInstance();
            DashBoardService dashBoardService = DashBoardService.getInstance();

            Map<String, Object> chartRs = new HashMap<>();
            // Removing keys from a ConcurrentHashMap while iterating its key set does not throw
            // ConcurrentModificationException; pages added by putCache during the loop may or may
            // not be seen in this pass.
            for(String targetPage : dataCache.keySet()){
                // A page with nobody connected is dropped together with all its settings, and it
                // returns only when putCache is called for it again.
                if(!WebSocketServer.checkOnline(targetPage)){
                   //该页面已经没有人登录就删除数据缓存
                    dataCache.remove(targetPage);
                    continue;
                }
                //开始推送数据
                rs = new HashMap<>();
                // Both maps are rebuilt for each page, so an entry that failed for this page is
                // absent rather than carried over from the previous page.
                chartRs = new HashMap<>();
                //最底部状态栏
                try {
                    // Each status entry is keyed by the request name the page uses and is fetched
                    // on its own, so a failing service omits only its key and prints its stack
                    // trace.
                    rs.put("getMonitorStatus.json", dashBoardService.getMonitorStatus());
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    rs.put("getServerStatus.json", dashBoardService.getServerStatus());
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    // Settings are read with casts: optionLogCount must be stored as an Integer
                    // and warnStatisticsTime as a Long, or the cast throws, is caught, and that
                    // entry is left out. The same holds for every Integer and String setting read
                    // below.
                    rs.put("getOptionLog.json", dashBoardService.getOptionLog((Integer) dataCache.get(targetPage).get("optionLogCount")));
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    rs.put("getWarnStatistics.json", dashBoardService.getWarnStatistics((Long) dataCache.get(targetPage).get("warnStatisticsTime")));
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    rs.put("getSystemInfo.json", systemInfoService.getSystemInfo());
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The status bundle goes out before any chart query runs, so slow chart queries
                // below do not delay it.
                SendWsProcessor.getInstance().sendWebsocket(targetPage, rs);

                // elkEnv changes only at the start of process, so every page in one pass takes the
                // same branch.
                if(elkEnv){

                    //有ELK环境
                    //http平均响应时间排行 + os排行
                    try {
                        // Two windows come from the same httpAvgRTRQ setting: the time window
                        // bounds the chart, and the judgmentsTime window is passed separately as
                        // the last two query arguments.
                        Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpAvgRTRQ"), "time");
                        Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpAvgRTRQ"), "judgmentsTime");

                        Date judgmentsStartTime = formatDataForJudgments.get("startTime");
                        Date judgmentsEndTime = formatDataForJudgments.get("endTime");
                        // With no judgments end in the setting, the judgments window becomes the
                        // ten minutes before the chart's end, so a chart ending at 10:30 gives
                        // 10:20 to 10:30. A judgments start supplied without an end is overwritten
                        // by this default.
                        if(judgmentsEndTime == null){
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(formatData.get("endTime"));
                            //判断时间量默认设为10分钟
                            calendar.add(Calendar.MINUTE, -10);
                            Date avgStartTime = calendar.getTime();
                            judgmentsStartTime = avgStartTime;
                        }
                        // judgmentsEndTime is still null here, so it takes the chart end only
                        // after the start above was derived from that same end.
                        if(judgmentsEndTime == null){
                            judgmentsEndTime = formatData.get("endTime");
                        }

                        chartRs.put("httpAverageResponseTimeTop.json", DashboardDataQuerier.getInstance().httpAverageResponseTimeTop(
                                formatData.get("startTime"), formatData.get("endTime"), (Integer)dataCache.get(targetPage).get("httpAvgRTTopNum"),
                                (String)dataCache.get(targetPage).get("httpAvgRTInterval"), judgmentsStartTime,  judgmentsEndTime));
                    }catch (Exception e){}

                    //dubbo提供者平均响应时间top + os排行
                    try {
                        // dubboChart picks which dubbo chart is queried: Provider runs this block
                        // and Consumer the next one, while any other value, or none, sends neither
                        // key.
                        if("Provider".equals(dataCache.get(targetPage).get("dubboChart"))){

                            // Same window rules as the HTTP chart, including the ten-minute
                            // judgments default, read from dubboProviderAvgRTRQ.
                            Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboProviderAvgRTRQ"), "time");
                            Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboProviderAvgRTRQ"), "judgmentsTime");

                            Date judgmentsStartTime = formatDataForJudgments.get("startTime");
                            Date judgmentsEndTime = formatDataForJudgments.get("endTime");
                            if(judgmentsEndTime == null){
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(formatData.get("endTime"));
                                //判断时间量默认设为10分钟
                                calendar.add(Calendar.MINUTE, -10);
                                Date avgStartTime = calendar.getTime();
                                judgmentsStartTime = avgStartTime;
                            }
                            if(judgmentsEndTime == null){
                                judgmentsEndTime = formatData.get("endTime");
                            }
                            chartRs.put("dubboProviderAverageResponseTimeTop.json", DashboardDataQuerier.getInstance().
                                    dubboProviderAverageResponseTimeTop(formatData.get("startTime"), formatData.get("endTime"),
                                            (Integer)dataCache.get(targetPage).get("dubboProviderAvgRTTopNum"), (String)dataCache.get(targetPage).get("dubboProviderAvgRTInterval"),
                                            judgmentsStartTime, judgmentsEndTime));
                        }
                    }catch (Exception e){}

                    //dubbo消费者平均响应时间top + os排行
                    try {
                        // Consumer counterpart of the block above, reading the dubboConsumer
                        // settings with the same ten-minute judgments default.
                        if("Consumer".equals(dataCache.get(targetPage).get("dubboChart"))){

                            Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboConsumerAvgRTRQ"), "time");
                            Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboConsumerAvgRTRQ"), "judgmentsTime");

                            Date judgmentsStartTime = formatDataForJudgments.get("startTime");
                            Date judgmentsEndTime = formatDataForJudgments.get("endTime");
                            if(judgmentsEndTime == null){
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(formatData.get("endTime"));
                                //判断时间量默认设为10分钟
                                calendar.add(Calendar.MINUTE, -10);
                                Date avgStartTime = calendar.getTime();
                                judgmentsStartTime = avgStartTime;
                            }
                            if(judgmentsEndTime == null){
                                judgmentsEndTime = formatData.get("endTime");
                            }

                            chartRs.put("dubboConsumerAverageResponseTimeTop.json", DashboardDataQuerier.getInstance().dubboConsumerAverageResponseTimeTop(
                                    formatData.get("startTime"), formatData.get("endTime"), (Integer)dataCache.get(targetPage).get("dubboConsumerAvgRTTopNum"), (String)dataCache.get(targetPage).get("dubboConsumerAvgRTInterval"),
                                    judgmentsStartTime, judgmentsEndTime));
                        }
                    }catch (Exception e){}

                    //http接口访问量top统计
                    try {
                        // Access counts use only the time window and a top count, with no
                        // judgments window or interval.
                        Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpApiTopRQ"), "time");
                        chartRs.put("httpApiTopHistogram.json", DashboardDataQuerier.getInstance().httpAccessCountTop(
                                formatData.get("startTime"), formatData.get("endTime"), (Integer) dataCache.get(targetPage).get("httpApiTopTopNum")));
                    }catch (Exception e){}

                    try {
                        //http QPS统计
                        Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpQpiRQ"), "time");
                        Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpQpiRQ"), "judgmentsTime");

                        Date judgmentsStartTime = formatDataForJudgments.get("startTime");
                        Date judgmentsEndTime = formatDataForJudgments.get("endTime");
                        // The QPS judgments default is three minutes, not ten, so a chart ending
                        // at 10:30 judges 10:27 to 10:30.
                        if(judgmentsEndTime == null){
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(formatData.get("endTime"));
                            //判断时间量默认设为3分钟
                            calendar.add(Calendar.MINUTE, -3);
                            Date avgStartTime = calendar.getTime();
                            judgmentsStartTime = avgStartTime;
                        }
                        if(judgmentsEndTime == null){
                            judgmentsEndTime = formatData.get("endTime");
                        }
                        chartRs.put("httpQpiTop.json", DashboardDataQuerier.getInstance().httpQpiTop(
                                formatData.get("startTime"), formatData.get("endTime"), (Integer) dataCache.get(targetPage).get("httpQpiTopNum"),
                                (String) dataCache.get(targetPage).get("httpQpiInterval"), judgmentsStartTime, judgmentsEndTime));
                    }catch (Exception e){}

                    //dubbo QPS统计
                    try {
                        // Dubbo QPS takes the time window, top count and interval, with no
                        // judgments window.
                        Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboApiRQ"), "time");
                        chartRs.put("dubboApiTop.json", DashboardDataQuerier.getInstance().dubboQpiTop(
                                formatData.get("startTime"), formatData.get("endTime"), (Integer) dataCache.get(targetPage).get("dubboApiTopNum"),
                                (String) dataCache.get(targetPage).get("dubboApiInterval")));
                    }catch (Exception e){}

                    //sql耗时top
                    try {

                        Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("sqlTimeRQ"), "time");
                        Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("sqlTimeRQ"), "judgmentsTime");

                        Date judgmentsStartTime = formatDataForJudgments.get("startTime");
                        Date judgmentsEndTime = formatDataForJudgments.get("endTime");
                        if(judgmentsEndTime == null){
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(formatData.get("endTime"));
                            //判断时间量默认设为10分钟
                            calendar.add(Calendar.MINUTE, -10);
                            Date avgStartTime = calendar.getTime();
                            judgmentsStartTime = avgStartTime;
                        }
                        if(judgmentsEndTime == null){
                            judgmentsEndTime = formatData.get("endTime");
                        }

                        // The index prefix and the sqlTime field name are shared by both queries
                        // below, so both read the same data.
                        String api = "filebeat-sys-sql-";
                        // A first query over the judgments window, fixed at the top 3 with null as
                        // its fifth argument, returns a string that is handed to
                        // averageSqlTimeTop, which then runs over the chart window with the page's
                        // interval and top count.
                        String queryString = DashboardDataQuerier.getInstance().searchAvgResponseTimeTopNServer(judgmentsStartTime, judgmentsEndTime,
                                3, api, null, "sqlTime");

                        chartRs.put("sqlTimeTop.json", DashboardDataQuerier.getInstance().averageSqlTimeTop(
                                formatData.get("startTime"), formatData.get("endTime"), (String)dataCache.get(targetPage).get("sqlTimeInterval")
                                , (Integer)dataCache.get(targetPage).get("sqlTimeTopNum"), api, queryString, "sqlTime"));
                    }catch (Exception e){}

                }else{
                    //没有elk环境，上述表转成报表分析

                    try {
                        //cpu
                        CptTopIptVO cptTopIptVO = CptTopIptVO.builder()
                                .topNum(3)
                                .time(1).build();
                        // Without ELK, five report-style tops replace the ELK charts, each asked
                        // for the top 3 with time 1. They ignore the page's cached settings, so
                        // every page gets the same values.
                        chartRs.put("getCpuTop.json",  new TimeTopService().getCpuTop(cptTopIptVO));
                    }catch (Exception e){}

                    try {
                        //redis
                        RedisTopIptVO redisTopIptVO = RedisTopIptVO.builder()
                                .topNum(3)
                                .time(1).build();
                        chartRs.put("getRedisTop.json",  new TimeTopService().getRedisTop(redisTopIptVO));
                    }catch (Exception e){}

                    try {
                        //mem
                        MemInfoIptVO memInfo = MemInfoIptVO.builder()
                                .topNum(3)
                                .time(1).build();
                        chartRs.put("getMemInfoTop.json",  new TimeTopService().getMemInfoTop(memInfo));
                    }catch (Exception e){}

                    try {
                        //磁盘
                        MemInfoIptVO memInfo = MemInfoIptVO.builder()
                                .topNum(3)
                                .time(1).build();
                        chartRs.put("getEntityDiskTop.json",  new TimeTopService().getEntityDiskTop(memInfo));
                    }catch (Exception e){}

                    try {
                        //数据库
                        DBTimeTopIptVO batchStartReq = DBTimeTopIptVO.builder()
                                .topNum(3)
                                .time(1).build();
                        chartRs.put("getDBTimeTop.json",  new TimeTopService().getDBTimeTop(batchStartReq));
                    }catch (Exception e){}
                }

                //warn
                try {
                    // The warning, load and warning-card entries are added in both branches.
                    Object obj = DashBoardService.getInstance().getWarningList();
                    chartRs.put("getWarnList.json", obj);
                }catch (Exception e){}

                //服务器负载TOP + 机器总览信息
                try {
                    // loadAvgNum and loadAvgTopNum come from the page's settings, and both are
                    // read as Integer.
                    Object obj = DashBoardService.getInstance().getServerLoad((Integer)dataCache.get(targetPage).get("loadAvgNum"),
                            (Integer)dataCache.get(targetPage).get("loadAvgTopNum"));
                    chartRs.put("dashBoardCards_machineInfoCards.json", obj);
                }catch (Exception e){}

                //告警信息卡片
                try {
                    // getWarningList is called a second time for the cards key, so the two warning
                    // entries come from separate calls and may differ if warnings change between
                    // them.
                    chartRs.put("dashBoardCards_WarmInfoCards.json", DashBoardService.getInstance().getWarningList());
                }catch (Exception e){}

                //统一向前端推送
                SendWsProcessor.getInstance().sendWebsocket(targetPage, chartRs);
            }
        }catch (Exception e){

        }

    }

    /**
     * Records one named setting for a page; process reads these settings by name on every run.
     */
    public static void putCache(String targetPage, String cacheName, Object value){

        //targetPage为空则不缓存
        if( StringUtils.isBlank(targetPage)){
            // A blank page name is ignored, so nothing is cached and no data is pushed for it.
            return;
        }

        // Settings accumulate in one map per page: putCache("home", "optionLogCount", 20) on an
        // empty cache creates {optionLogCount=20} under home, and a later call for
        // warnStatisticsTime adds to that same map. Putting a name again replaces its value.
        Map<String, Object> cacheMap = dataCache.get(targetPage);
        if(cacheMap == null) {
            cacheMap = new HashMap<>();
        }
        cacheMap.put(cacheName, value);

        // Storing the map is needed when it was just created; for an existing map it stores the
        // same instance again.
        dataCache.put(targetPage, cacheMap);
    }
}
