/*
 * Inherited MyBatis-Plus CRUD for STDBData rows, with nothing added.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.STDBData;

public interface STDataMapper extends BaseMapper<STDBData> {
}
