/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for ArthasPort.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.arthas.ArthasPort;

public interface ArthasPortMapper extends BaseMapper<ArthasPort> {
}
