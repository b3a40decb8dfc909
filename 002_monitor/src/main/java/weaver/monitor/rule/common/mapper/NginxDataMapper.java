/*
 * Offers only the inherited MyBatis-Plus CRUD methods for NginxData records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.NginxData;

public interface NginxDataMapper extends BaseMapper<NginxData> {
}
