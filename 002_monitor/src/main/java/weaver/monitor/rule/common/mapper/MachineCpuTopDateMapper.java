/*
 * Offers the standard MyBatis-Plus CRUD methods for MachineCpuTopData records and declares nothing
 * else.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MachineCpuTopData;

public interface MachineCpuTopDateMapper extends BaseMapper<MachineCpuTopData> {

}
