package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.WaringSetting;

/**
 * <p>
 * 预警设置 Mapper 接口
 * </p>
 *
 */
public interface WaringSettingMapper extends BaseMapper<WaringSetting> {

}
