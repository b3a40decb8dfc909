/*
 * Marked @Deprecated, it offers only the inherited MyBatis-Plus CRUD methods for
 * RemergeBeforeServerDbTemp records.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.remerge.RemergeBeforeServerDbTemp;

@Deprecated
public interface RemergeBeforeServerDbTempMapper extends BaseMapper<RemergeBeforeServerDbTemp> {

    //此处可以调BaseMapper的提供的方法
}
