package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.TableSize;

/**
 * <p>
 * 表大小 Mapper 接口
 * </p>
 *
 */
public interface TableSizeMapper extends BaseMapper<TableSize> {

}
