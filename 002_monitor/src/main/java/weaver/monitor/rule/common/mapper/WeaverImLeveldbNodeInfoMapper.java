package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.leveldb.WeaverImLeveldbNodeInfo;

/**
 * <p>
 * IM LevelDB 节点信息 Mapper 接口
 * </p>
 *
 */
public interface WeaverImLeveldbNodeInfoMapper extends BaseMapper<WeaverImLeveldbNodeInfo> {

}
