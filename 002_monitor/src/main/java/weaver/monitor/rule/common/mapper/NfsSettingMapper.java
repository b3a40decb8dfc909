package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.check.NfsSetting;

/**
 * nfs检测设置
 */
public interface NfsSettingMapper extends BaseMapper<NfsSetting> {
}
