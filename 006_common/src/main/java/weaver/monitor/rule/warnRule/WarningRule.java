/*
 * Each scheduled run starts the warning consumer, then checks every enabled option in turn. check
 * loads the option's data source, gets a cached WarnData instance for its class name, and calls it
 * with a new conditions map on each call. collect turns each raw result into WarnInfoDTOs that
 * carry a level, a target and a text, and process pushes them onto the consumers' shared queue.
 */
package weaver.monitor.rule.warnRule;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.dfault.warn.WarnData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.warn.WarnInfoDTO;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.WarningConsumer;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * The warning engine: for each enabled warning option, runs the check its data source names
 * (MonitorDataSource.className, a WarnData) with the option's conditions, once per machine
 * (category 2, condition machine_id), per server (categories 1, 3, 4, condition SERVERID) or once,
 * and puts each warning on the consumers' queue. The data source's result type says what a result
 * is: 1 a boolean (true warns), 2 a number (compared with the option's limits), 3 a text (warns when
 * not blank); a check's false, its "no warning", never warns.
 */
public class WarningRule extends CronScheduleRuleTemplate {

    private static final Logger logger = Logger.getLogger(WarningRule.class);

    /**
     * Shared by all runs: a class is loaded and constructed the first time its name is looked up,
     * and that instance is reused afterwards.
     */
    private static final Map<String, WarnData> checks = new ConcurrentHashMap<>();

    @Override
    public void process() {
        // Called at the start of every run, before the first warning is pushed.
        WarningConsumer.start();
        WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);
        for (WarnOption option : warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>().eq(WarnOption::getEnable, 1))) {
            try {
                for (WarnInfoDTO warning : check(option)) {
                    WarningConsumer.WarningSharedResource.pushMsg(warning);
                }
            } catch (Throwable e) {
                logger.error("告警检查失败：" + option.getWarnName(), e);
            }
        }
    }

    /**
     * The warnings of one option now.
     */
    public List<WarnInfoDTO> check(WarnOption option) throws Exception {
        List<WarnInfoDTO> warnings = new ArrayList<>();
        MonitorDataSource dataSource = SpringContextUtil.getBean(MonitorDataSourceMapper.class).selectById(option.getDatasourceId());
        // A missing data source, or one without a class name, gives no warnings rather than an
        // error.
        if (dataSource == null || StringUtils.isBlank(dataSource.getClassName())) {
            return warnings;
        }
        WarnData warnData = getCheck(dataSource.getClassName());
        Integer category = option.getCategory();
        // A null category matches neither branch and falls through to the single call.
        if (category != null && category == 2) {
            for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
                // The map is rebuilt for each machine, so the machine_id put here, or anything the
                // check changes in the map, never carries over to the next call.
                Map<String, Object> conditions = conditions(option);
                conditions.put("machine_id", machineInfo.getId());
                collect(warnings, option, dataSource, warnData.getData(dataSource, conditions), null, machineInfo);
            }
        } else if (category != null && (category == 1 || category == 3 || category == 4)) {
            // Walks every server under every ip key of the server manager's map, each with its own
            // SERVERID.
            for (List<ServerInfo> servers : ServerInfoManager.getInstance(ActionType.OTHER).getIpKeyMap().values()) {
                for (ServerInfo serverInfo : servers) {
                    Map<String, Object> conditions = conditions(option);
                    conditions.put("SERVERID", serverInfo.getId());
                    collect(warnings, option, dataSource, warnData.getData(dataSource, conditions), serverInfo, null);
                }
            }
        } else {
            collect(warnings, option, dataSource, warnData.getData(dataSource, conditions(option)), null, null);
        }
        return warnings;
    }

    private static WarnData getCheck(String className) throws Exception {
        WarnData warnData = checks.get(className);
        if (warnData == null) {
            // Needs an accessible no-argument constructor. A class that is not a WarnData fails
            // with ClassCastException, which process catches.
            warnData = (WarnData) Class.forName(className).getDeclaredConstructor().newInstance();
            checks.put(className, warnData);
        }
        return warnData;
    }

    /**
     * The option's JSON conditions and its limits (BigDecimal).
     */
    private static Map<String, Object> conditions(WarnOption option) {
        Map<String, Object> conditions = new HashMap<>();
        // The option's conditions column holds a JSON object. Its keys are copied first, so the
        // three limit keys put afterwards override any keys of the same name.
        if (StringUtils.isNotBlank(option.getConditions())) {
            conditions.putAll(JSON.parseObject(option.getConditions()));
        }
        conditions.put("highLimitValue", option.getHighLimitValue());
        conditions.put("middleLimitValue", option.getMiddleLimitValue());
        conditions.put("lowLimitValue", option.getLowLimitValue());
        return conditions;
    }

    private static void collect(List<WarnInfoDTO> warnings, WarnOption option, MonitorDataSource dataSource,
                                WarnRawDataList rawDataList, ServerInfo serverInfo, MachineInfo machineInfo) {
        if (rawDataList == null) {
            return;
        }
        // A null result type is treated as 1, boolean.
        int resultType = dataSource.getResultType() == null ? 1 : dataSource.getResultType();
        for (WarnRawData raw : rawDataList.getWarnRawDataList()) {
            // Null data and Boolean.FALSE are skipped for every result type. The string "false" is
            // not Boolean.FALSE, so under type 3 it still warns.
            if (raw == null || raw.getData() == null || Boolean.FALSE.equals(raw.getData())) {
                continue;
            }
            WarnLevel level = raw.getWarnLevel();
            String content;
            String target = target(raw, serverInfo, machineInfo);
            String detail = StringUtils.defaultString(raw.getDetail()).trim();
            if (resultType == 1) {
                // Data whose text is not "true", ignoring case, is skipped: Boolean.TRUE and
                // "TRUE" warn, but 1 does not.
                if (!Boolean.parseBoolean(String.valueOf(raw.getData()))) {
                    continue;
                }
                // When both the target and the detail are blank, the option's name is the text.
                content = StringUtils.defaultIfBlank(StringUtils.trim(target + " " + detail), option.getWarnName());
            } else if (resultType == 2) {
                // The data's text must parse as a decimal. If it does not, NumberFormatException
                // leaves collect, and process drops the whole option for this run.
                BigDecimal value = new BigDecimal(String.valueOf(raw.getData()));
                WarnLevel reached = levelOf(value, option);
                if (reached == null) {
                    continue;
                }
                // A level set by the check itself takes precedence over the level from the limits.
                level = level == null ? reached : level;
                content = StringUtils.trim(target + " " + option.getWarnName() + "：" + value.stripTrailingZeros().toPlainString() + detail);
            } else {
                String text = String.valueOf(raw.getData());
                if (StringUtils.isBlank(text)) {
                    continue;
                }
                // The detail is appended with no separator.
                content = text + detail;
            }
            if (level == null) {
                // With no level from the check or the limits, the option's own level is used, and
                // HIGH when that is null too.
                level = option.getWarnLevel() == null ? WarnLevel.HIGH : WarnLevel.of(option.getWarnLevel());
            }
            warnings.add(WarnInfoDTO.builder()
                    .warnOption(option)
                    .warnLevel(level)
                    .serverInfo(serverInfo)
                    .machineInfo(machineInfo)
                    .otherIp(serverInfo == null && machineInfo == null ? raw.getIp() : null)
                    .warnContent(content)
                    .build());
        }
    }

    private static String target(WarnRawData raw, ServerInfo serverInfo, MachineInfo machineInfo) {
        if (serverInfo != null) {
            return StringUtils.defaultString(serverInfo.getIpPortServerName());
        }
        if (machineInfo != null) {
            return StringUtils.defaultString(machineInfo.getIp());
        }
        return StringUtils.defaultString(raw.getIp());
    }

    /**
     * The highest level whose limit the value reaches, or null.
     */
    static WarnLevel levelOf(BigDecimal value, WarnOption option) {
        // Limits are checked from high to low, each inclusive, and a null limit is skipped. With
        // high 90, middle 80 and low 70, a value of 80 gives MID, 95 gives HIGH and 65 gives null.
        if (option.getHighLimitValue() != null && value.compareTo(option.getHighLimitValue()) >= 0) {
            return WarnLevel.HIGH;
        }
        if (option.getMiddleLimitValue() != null && value.compareTo(option.getMiddleLimitValue()) >= 0) {
            return WarnLevel.MID;
        }
        if (option.getLowLimitValue() != null && value.compareTo(option.getLowLimitValue()) >= 0) {
            return WarnLevel.LOW;
        }
        return null;
    }
}
