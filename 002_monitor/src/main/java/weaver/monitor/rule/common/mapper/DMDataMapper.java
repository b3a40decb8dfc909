/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for DMDBData.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.DMDBData;

public interface DMDataMapper extends BaseMapper<DMDBData> {
}
