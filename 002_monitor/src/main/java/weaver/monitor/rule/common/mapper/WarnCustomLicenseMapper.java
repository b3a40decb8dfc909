package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnCustomLicense;

/**
 * <p>
 * custom预警 Mapper 接口
 * </p>
 *
 */
public interface WarnCustomLicenseMapper extends BaseMapper<WarnCustomLicense> {

}
