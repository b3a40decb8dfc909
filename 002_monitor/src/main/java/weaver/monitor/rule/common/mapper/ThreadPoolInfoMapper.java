package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.ThreadPoolInfo;

/**
 * <p>
 * 线程池信息 Mapper 接口
 * </p>
 *
 */
public interface ThreadPoolInfoMapper extends BaseMapper<ThreadPoolInfo> {

}
