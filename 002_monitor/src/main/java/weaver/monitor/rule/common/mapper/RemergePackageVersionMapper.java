/*
 * Exposes the generic MyBatis-Plus CRUD operations for RemergePackageVersion rows and adds no
 * queries of its own.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.remerge.RemergePackageVersion;

public interface RemergePackageVersionMapper extends BaseMapper<RemergePackageVersion> {
}
