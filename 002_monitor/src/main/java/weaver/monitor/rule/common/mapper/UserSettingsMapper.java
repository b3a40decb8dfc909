package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.user.UserSettings;

/**
 * <p>
  * 用户配置 Mapper 接口
 * </p>
 *
 */
public interface UserSettingsMapper extends BaseMapper<UserSettings> {

}
