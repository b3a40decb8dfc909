package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnWebHookConfig;

/**
 * <p>
 * 预警WebHook配置 Mapper 接口
 * </p>
 *
 */
public interface WarnWebHookConfigMapper extends BaseMapper<WarnWebHookConfig> {

}
