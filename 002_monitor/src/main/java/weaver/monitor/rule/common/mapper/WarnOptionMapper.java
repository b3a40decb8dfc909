package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnOption;

/**
 * <p>
 * 预警配置 Mapper 接口
 * </p>
 *
 */
public interface WarnOptionMapper extends BaseMapper<WarnOption> {

}
