/*
 * Keeps the rows that mark mutually exclusive operations. Opening an event inserts every check
 * listed for the matching enum entry, closing one deletes rows by their api_json text, and
 * deleteAll clears the table.
 */
package weaver.monitor.rule.common.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DuplicateKeyException;

import weaver.monitor.common.MonitorCheckEnum;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.entity.MonitorCheck;
import weaver.monitor.rule.common.mapper.MonitorCheckMapper;
import weaver.monitor.util.SpringContextUtil;

public class MonitorCheckService {

    /**
     * Fetched from the Spring context at class load, so the context must be up before any of these
     * static methods is first used.
     */
    private static MonitorCheckMapper monitorCheckMapper = SpringContextUtil.getBean(MonitorCheckMapper.class);

    public static void openMutEvent(String monitorChecks) {
        System.out.println("互斥开始"+monitorChecks);
        MonitorCheckEnum monitorCheckEnum = MonitorCheckEnum.fromFileName(monitorChecks);
        if (monitorCheckEnum == null)
            throw new BaseException("500","互斥处理失败请检查配置是否存在");
        // A row missing checkJson or apiJson stops the loop, but rows inserted before it are kept;
        // duplicate keys are ignored, so opening the same event again is harmless.
        for (MonitorCheck monitorCheck : monitorCheckEnum.getOperationList()) {
            if (StringUtils.isEmpty(monitorCheck.getCheckJson()) || StringUtils.isEmpty(monitorCheck.getApiJson()))
                throw new BaseException("500","互斥校验数据有误");

            try {
                monitorCheckMapper.insert(monitorCheck);
            } catch (DuplicateKeyException d) {
                // 已存在的记录忽略
            }

        }
    }

    public static void closeMutEvent(String apiJson) {
        System.out.println("互斥结束"+apiJson);
        QueryWrapper<MonitorCheck> query = new QueryWrapper<>();
        query.eq("api_json", apiJson);
        monitorCheckMapper.delete(query);
    }


    public static void deleteAll() {
        monitorCheckMapper.delete(null);
    }


}
