/*
 * Drains queued warnings in a background loop, decides which push channels each warning may use
 * under a per-rule, per-level frequency limit, and hands each send to a small thread pool per
 * channel. The run loop takes each WarnInfoDTO from WarningSharedResource and builds a cache key
 * from the rule, the server or IP, and sometimes the content. filterSendWays compares that key
 * with the last send time on each channel. A WarningMessage with a generated id and an adjusted
 * title is then passed to sendMsg, which builds a per-channel filter key and calls SentMessage.
 * The static messageCache of last-send times is shared by all these steps.
 */
package weaver.monitor.rule.common.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mybatis.SafeSnowflakeIdGenerator;
import weaver.monitor.rule.common.warn.context.WarnOptionSimpleContent;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

public class WarningDataPushConsumer extends WarningConsumer implements Runnable {
    // 单例模式
    private WarningDataPushConsumer() {
    }
    /**
     * The holder class delays construction until getInstance first runs, and class initialization
     * creates exactly one instance.
     */
    private static class WarningDataPushConsumerHolder {
        private static final WarningDataPushConsumer HOLDER = new WarningDataPushConsumer();
    }

    public static WarningDataPushConsumer getInstance() {
        return WarningDataPushConsumer.WarningDataPushConsumerHolder.HOLDER;
    }

    // 它存储最近发送过告警的记录的缓存，用于控制同类告警的发送频率。键是一个组合字符串，通过getCacheKey() 和途径ID 组装而成，值是上次该种告警发送时的时间戳毫秒数
    // 这个缓存使用 CacheBuilder.newBuilder() 构建，条目写入后12小时过期
    private static final Cache<String, Long> messageCache = CacheBuilder.newBuilder()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build();
    /**
     * Looked up once when the class is initialized and shared by run and getCacheKey, which both
     * read the rule's data source through it.
     */
    private static MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);

    @Override
    public void run() {
        // Never returns; each pass waits 500 ms, then empties the queue before sleeping again.
        while (true) {
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
            }

            WarnInfoDTO warnInfoDTO = WarningSharedResource.getMsg();
            // 依次处理队列中所有待推送的消息
            while (warnInfoDTO != null) {
                try {
                    Long now = System.currentTimeMillis();
                    WarnOption warnOption = warnInfoDTO.getWarnOption();

                    String cacheKey = getCacheKey(warnInfoDTO, warnOption);
                    // The cache is written only when a send is handed to a channel pool, so a message
                    // skipped or failing before that leaves no frequency entry and is not throttled next time.
                    List<WarnWayInfo> sendWays = filterSendWays(warnInfoDTO, warnOption, cacheKey, now);
                    // The DTO goes to pushOp only when at least one channel passed the frequency
                    // check, and this happens before the upgrade filter below.
                    if (sendWays.size() > 0) {
                        WarningSharedResource.pushOp(warnInfoDTO);
                    }
                    if (SystemSetting.getProperty("warning.filter.upgrade", "0").equals("1")) {

                        if (warnInfoDTO.getWarnContent().contains("升级中")) {
                            logger.info("升级中消息不发送：{}",warnInfoDTO);
                            // The continue still runs the finally block, so the next message is
                            // fetched and the loop does not stay on the same DTO.
                            continue;
                        }
                    }
                    String serverId = warnInfoDTO.getServerInfo() == null ? null : warnInfoDTO.getServerInfo().getId();
                    // A new generator is made per message, and its id becomes the WarningMessage
                    // id.
                    SafeSnowflakeIdGenerator generator = new SafeSnowflakeIdGenerator();
                    WarningMessage warningMessage = WarningMessage.builder()
                            .id(String.valueOf(generator.nextId(null)))
                            .ip(warnInfoDTO.getIp())
                            .title(warnInfoDTO.getWarnContent())
                            .msgType(warnInfoDTO.getWarnOption().getId())
                            .time(new Date(now))
                            .level(warnInfoDTO.getWarnLevel().getLevelMark())
                            .stackTrace(warnInfoDTO.getExceptionStackTrace())
                            .serverId(serverId)
                            .build();
                    // If no data source row matches, selectById returns null and a later call
                    // throws; the outer catch logs it and the loop moves to the next message.
                    MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
                    String message = WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "," + warningMessage.getTitle();
                    //容器化部署，将消息标题的IP合port替换为容器名
                    if (ContainerUtil.isNewContainerDeploy() && warningMessage.getServerId() != null && StringUtils.isNotBlank(warningMessage.getServerId())) {
                        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warningMessage.getServerId());
                        if (!serverInfos.isEmpty()) {
                            //将消息标题的IP合port替换为容器名
                            message = IPUtil.replaceIpPort(message, serverInfos.get(0).getMachineInfo().getMachineName());
                        }
                    }
                    // This resets the title to the untouched warning content, so for result types
                    // above 1 both the name prefix and any container-name replacement above are
                    // discarded.
                    if (monitorDataSource.getResultType() > 1) {
                        // 结果类型大于1时，标题不加告警名称前缀
                        message = warningMessage.getTitle();
                    }
                    warningMessage.setTitle(message);
                    // 依次对各个推送渠道进行处理
                    for (WarnWayInfo warnWay : sendWays) {
                        // 每个渠道使用名为 "ww-"+渠道名 的两线程线程池推送
                        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("ww-" + warnWay.getName(), 2);
                        // Written here, before the task is queued, so a later message in the same
                        // drain already sees this channel as recently used even if the pool has
                        // not yet run the send. sendMsg writes the same key again when it runs.
                        messageCache.put(cacheKey + "_" + warnWay.getId(), now);
                        executorService.execute(() -> {
                            try {
                                // warningMessage, now and cacheKey are shared by the tasks of
                                // every channel for this message.
                                sendMsg(warningMessage, now, warnOption, cacheKey, warnWay);
                            } catch (Exception e) {
                                logger.error("推送消息失败01", e);
                            }
                        });
                    }
                } catch (Exception e) { //捕获消息推送过程中的异常
                    logger.error("推送消息失败02", e);
                } finally { //确保在处理完当前消息后继续尝试获取新的消息
                    warnInfoDTO = WarningSharedResource.getMsg();
                }
            }
        }
    }

    /**
     * 发送消息
     *
     * @param warningMessage 消息信息
     * @param now            当前时间
     * @param warnOption     告警信息
     * @param cacheKey       缓存Key
     * @param warnWay        发送渠道
     */
    private void sendMsg(WarningMessage warningMessage, Long now, WarnOption warnOption, String cacheKey, WarnWayInfo warnWay) {
        // 存储消息缓存，内容：缓存Key + 渠道 ID，每个渠道有自己的缓存键，用于后续判断发送频率
        messageCache.put(cacheKey + "_" + warnWay.getId(), now);
        // 筛选器Key，每个渠道有自己的筛选器Key
        String filterKey = getFilterKey(warnWay.getId(), warningMessage, warnOption, warningMessage.getMsgType());
        logger.info("消息：" + warningMessage.getTitle());

        // 通过指定渠道发送告警消息
        SentMessage.getInstance().message(warningMessage, filterKey, warnWay);
    }

    /**
     * Builds the throttling key from the rule id, then the server's ipPortServer for categories 1,
     * 3 and 4 or the DTO's IP otherwise. When the data source result type is 3, the warning
     * content is also appended, except for one fixed rule id. For example, rule "R1" in category 2
     * with IP "h1" gives "R1h1". Appending the content makes each distinct text throttled
     * separately. For categories 1, 3 and 4 the DTO must carry a ServerInfo, or this call throws.
     */
    private static String getCacheKey(WarnInfoDTO warnInfoDTO, WarnOption warnOption) {
        // 缓存Key：告警规则 Id +（server 或 ip）+ 部分情况下的告警内容
        String cacheKey = warnOption.getId();
        MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
        Integer resultType = monitorDataSource.getResultType();

        if (warnOption.getCategory() == 1 || warnOption.getCategory() == 4 || warnOption.getCategory() == 3) {
            cacheKey += warnInfoDTO.getServerInfo().getIpPortServer();
        } else {
            cacheKey += warnInfoDTO.getIp();
        }

        if (resultType.equals(3)) {
            if (warnInfoDTO.getWarnOption() != null) {
                if (!"a09a3bbd-d375-baa0-39ff-10251e6291ac".equals(warnInfoDTO.getWarnOption().getId())) {
                    // 除该告警规则外，把告警信息内容加入到Key中
                    cacheKey += warnInfoDTO.getWarnContent();
                }
            }
        }
        return cacheKey;
    }

    /**
     * Returns the configured channels that may send now. A channel with no cache entry passes
     * directly. Otherwise the elapsed time plus 10 s must exceed the level's interval in seconds,
     * and a null interval lets every send through. Example: high interval 300 and last send 295 s
     * ago gives 295000 + 10000 = 305000 ms, which is above 300000, so the channel is kept. A level
     * other than HIGH, MID or LOW never passes once cached.
     */
    private List<WarnWayInfo> filterSendWays(WarnInfoDTO warnInfoDTO, WarnOption warnOption, String cacheKey, Long now) {
        List<WarnWayInfo> sendWays = new ArrayList<>();
        // The comma-separated ids become an IN list; repeated ids still return each channel row
        // once, and ids with no matching row are dropped by the query.
        List<String> ways = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(",")));
        // 查询告警规则所配置的推送渠道
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(
                new LambdaQueryWrapper<WarnWayInfo>().in(WarnWayInfo::getId, ways)
        );
        for (WarnWayInfo warnWay : warnWays) {
            // 缓存键由告警的缓存Key和发送渠道组成
            String cacheWayKey = cacheKey + "_" + warnWay.getId();
            Long lastTime = messageCache.getIfPresent(cacheWayKey);
            if (lastTime != null) { // 取到了说明之前通过该渠道发送过
                Long interval = now - lastTime + 10 * 1000L;
                Long highFrequency = warnOption.getHighFrequency(); // 高级别告警发送间隔（秒）
                Long middleFrequency = warnOption.getMiddleFrequency(); // 中级别告警发送间隔（秒）
                Long lowFrequency = warnOption.getLowFrequency(); // 低级别告警发送间隔（秒）

                // 按告警级别判断距上次发送是否已超过对应间隔
                if (warnInfoDTO.getWarnLevel() == WarnLevel.HIGH && (highFrequency == null || interval > highFrequency * 1000)) {
                    sendWays.add(warnWay);
                } else if (warnInfoDTO.getWarnLevel() == WarnLevel.MID && (middleFrequency == null || interval > middleFrequency * 1000)) {
                    sendWays.add(warnWay);
                } else if (warnInfoDTO.getWarnLevel() == WarnLevel.LOW && (lowFrequency == null || interval > lowFrequency * 1000)) {
                    sendWays.add(warnWay);
                }
            } else {
                sendWays.add(warnWay);
            }
        }
        return sendWays;
    }

    /**
     * The filter key is the message type, then the server id for categories 1, 3 and 4 when
     * present or the IP for category 2, then "_" and the channel id. Example: type "T", category
     * 2, IP "h1" and channel "w9" give "Th1_w9", while any other category without a server id
     * gives "T_w9". A null category adds neither part.
     */
    private static String getFilterKey(String warnWayId, WarningMessage warningMessage, WarnOption warnOption, String type) {
        // 筛选器Key：实例告警（或容器态）筛选器Key：告警类型（类） + 实例Id  + 渠道Id
        String filterKey = type;
        if (warnOption.getCategory() != null && (warnOption.getCategory() == 1 || warnOption.getCategory() == 3 || warnOption.getCategory() == 4)) {
            if (warningMessage.getServerId() != null) {
                filterKey += warningMessage.getServerId();
            }
        }
        if (warnOption.getCategory() != null && warnOption.getCategory() == 2) {
            filterKey += warningMessage.getIp();
        }
        filterKey += "_" + warnWayId;
        return filterKey;
    }
}
