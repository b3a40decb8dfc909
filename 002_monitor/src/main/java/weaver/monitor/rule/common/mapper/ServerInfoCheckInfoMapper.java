/*
 * Gives ServerInfoCheckInfo rows the standard MyBatis-Plus CRUD and declares nothing further.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.check.ServerInfoCheckInfo;

public interface ServerInfoCheckInfoMapper extends BaseMapper<ServerInfoCheckInfo> {

}
