/*
 * Exposes only the inherited MyBatis-Plus CRUD methods for MemInfo records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.MemInfo;

public interface MemInfoMapper extends BaseMapper<MemInfo> {
    //此处可以调BaseMapper的提供的方法
}
