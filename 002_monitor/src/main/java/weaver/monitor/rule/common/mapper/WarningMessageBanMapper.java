package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarningMessageBan;

/**
 * <p>
 * 预警消息屏蔽 Mapper 接口
 * </p>
 *
 */
public interface WarningMessageBanMapper extends BaseMapper<WarningMessageBan> {

}
