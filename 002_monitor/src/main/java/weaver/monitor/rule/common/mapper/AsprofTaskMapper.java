/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for AsprofTask.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.AsprofTask;

public interface AsprofTaskMapper extends BaseMapper<AsprofTask> {
}
