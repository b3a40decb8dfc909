/*
 * Generic MyBatis-Plus CRUD for SystenArea rows and nothing more.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.SystenArea;

public interface SystemAreaMapper extends BaseMapper<SystenArea> {
}
