/*
 * Provides the standard MyBatis-Plus CRUD methods for LinuxMessageContent records; no custom
 * statements are declared.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.LinuxMessageContent;

public interface LinuxMessageContentMapper extends BaseMapper<LinuxMessageContent> {
}
