package weaver.monitor.rule.common.weixinEvnent.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarnWebHookConfig;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.entity.warn.WarningMessageBan;
import weaver.monitor.rule.common.mapper.WarnWayEmployeeMapper;
import weaver.monitor.rule.common.mapper.WarnWebHookConfigMapper;
import weaver.monitor.rule.common.mapper.WarningMessageBanMapper;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.secondev.common.SendMsgRs;
import weaver.monitor.rule.secondev.manager.SecondDevManager;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;
import weaver.monitor.util.SpringContextUtil;

/**
 * Delivers a warning over one channel: a webhook (every address of the channel gets a text message),
 * WeChat (the message API at the setting warn.wechat.url, to the channel's employees) or a second-
 * development warn way whose name is the channel's type. A warning whose filter key is banned is not
 * sent; a sent one is recorded in warning_message with its channel.
 */
public class SentMessage {

    private static final Logger logger = Logger.getLogger(SentMessage.class);

    public static final String TYPE_WEBHOOK = "webhook";
    public static final String TYPE_WECHAT = "wechat";

    private static final SentMessage INSTANCE = new SentMessage();

    public static SentMessage getInstance() {
        return INSTANCE;
    }

    private SentMessage() {
    }

    public SendMsgRs message(WarningMessage warningMessage, String filterKey, WarnWayInfo warnWay) {
        if (isBanned(filterKey)) {
            logger.info("告警已屏蔽，不发送：{}", filterKey);
            return SendMsgRs.builder().success(false).msg("banned").build();
        }
        SendMsgRs rs;
        String type = StringUtils.defaultString(warnWay.getType()).trim();
        try {
            if (TYPE_WEBHOOK.equalsIgnoreCase(type)) {
                rs = sendWebHook(warningMessage, warnWay);
            } else if (TYPE_WECHAT.equalsIgnoreCase(type)) {
                rs = sendWeChat(warningMessage, warnWay);
            } else {
                rs = sendSecondDev(warningMessage, warnWay, type);
            }
        } catch (Exception e) {
            logger.error("告警发送失败，渠道：" + warnWay.getName(), e);
            rs = SendMsgRs.builder().success(false).msg(e.getMessage()).build();
        }
        if (rs.isSuccess()) {
            record(warningMessage, warnWay);
        }
        return rs;
    }

    private boolean isBanned(String filterKey) {
        WarningMessageBanMapper banMapper = SpringContextUtil.getBean(WarningMessageBanMapper.class);
        List<WarningMessageBan> bans = banMapper.selectList(new LambdaQueryWrapper<WarningMessageBan>()
                .eq(WarningMessageBan::getFilterKey, filterKey));
        Date now = new Date();
        return bans.stream().anyMatch(ban -> ban.getEndTime() == null || ban.getEndTime().after(now));
    }

    private SendMsgRs sendWebHook(WarningMessage warningMessage, WarnWayInfo warnWay) {
        List<WarnWebHookConfig> configs = SpringContextUtil.getBean(WarnWebHookConfigMapper.class).selectList(
                new LambdaQueryWrapper<WarnWebHookConfig>().eq(WarnWebHookConfig::getWayId, warnWay.getId()));
        if (configs.isEmpty()) {
            return SendMsgRs.builder().success(false).msg("no webhook address").build();
        }
        JSONObject body = textMessage(warningMessage);
        boolean allSent = true;
        StringBuilder msg = new StringBuilder();
        for (WarnWebHookConfig config : configs) {
            SendMsgRs one;
            try {
                one = post(config.getUrl(), body);
            } catch (Exception e) {
                logger.error("告警发送失败，渠道：" + warnWay.getName(), e);
                one = SendMsgRs.builder().success(false).msg(e.getMessage()).build();
            }
            allSent &= one.isSuccess();
            msg.append(one.getMsg()).append(';');
        }
        return SendMsgRs.builder().success(allSent).msg(msg.toString()).build();
    }

    private SendMsgRs sendWeChat(WarningMessage warningMessage, WarnWayInfo warnWay) {
        String url = SystemSetting.getProperty("warn.wechat.url");
        if (StringUtils.isBlank(url)) {
            return SendMsgRs.builder().success(false).msg("warn.wechat.url not set").build();
        }
        JSONObject body = textMessage(warningMessage);
        body.put("touser", employees(warnWay));
        return post(url, body);
    }

    private SendMsgRs sendSecondDev(WarningMessage warningMessage, WarnWayInfo warnWay, String type) {
        for (SecondevJarParseResult way : SecondDevManager.getAllWarnWay()) {
            if (way.getWarnWayName().equals(type)) {
                return way.getWarnWayInstance().sendMessage(warningMessage.getTitle(), content(warningMessage),
                        warningMessage.getMsgType(), employees(warnWay));
            }
        }
        return SendMsgRs.builder().success(false).msg("unknown warn way type: " + type).build();
    }

    private static String employees(WarnWayInfo warnWay) {
        return SpringContextUtil.getBean(WarnWayEmployeeMapper.class).selectList(
                new LambdaQueryWrapper<WarnWayEmployee>().eq(WarnWayEmployee::getWayId, warnWay.getId()))
                .stream().map(WarnWayEmployee::getEmployeeId).collect(Collectors.joining("|"));
    }

    private static JSONObject textMessage(WarningMessage warningMessage) {
        JSONObject text = new JSONObject();
        text.put("content", content(warningMessage));
        JSONObject body = new JSONObject();
        body.put("msgtype", "text");
        body.put("text", text);
        return body;
    }

    private static String content(WarningMessage warningMessage) {
        StringBuilder content = new StringBuilder(StringUtils.defaultString(warningMessage.getTitle()));
        if (StringUtils.isNotBlank(warningMessage.getIp())) {
            content.append("\nIP：").append(warningMessage.getIp());
        }
        if (warningMessage.getTime() != null) {
            content.append("\n时间：").append(cn.hutool.core.date.DateUtil.formatDateTime(warningMessage.getTime()));
        }
        if (StringUtils.isNotBlank(warningMessage.getSolution())) {
            content.append("\n处理建议：").append(warningMessage.getSolution());
        }
        return content.toString();
    }

    /**
     * A message API answers errcode 0 when it took the message.
     */
    private static SendMsgRs post(String url, JSONObject body) {
        try (HttpResponse response = HttpRequest.post(url).body(body.toJSONString(), "application/json;charset=UTF-8")
                .timeout(10000).execute()) {
            String answer = response.body();
            boolean ok = response.isOk();
            if (ok && StringUtils.startsWith(StringUtils.trim(answer), "{")) {
                JSONObject json = JSONObject.parseObject(answer);
                ok = !json.containsKey("errcode") || json.getIntValue("errcode") == 0;
            }
            return SendMsgRs.builder().success(ok).msg(answer).build();
        }
    }

    private static void record(WarningMessage warningMessage, WarnWayInfo warnWay) {
        try {
            WarningMessage row = new WarningMessage();
            BeanUtils.copyProperties(warningMessage, row);
            row.setId(null);
            row.setWarnWay(warnWay.getId());
            SpringContextUtil.getBean(WarningMessageMapper.class).insert(row);
        } catch (Exception e) {
            logger.error("保存告警消息失败", e);
        }
    }
}
