/*
 * Gives Grid records the inherited MyBatis-Plus CRUD methods plus getAllDefGridVO, which returns
 * its rows as GridVO objects rather than entities.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import weaver.monitor.rule.common.entity.dashboard.Grid;
import weaver.monitor.vo.output.dashboard.GridVO;

public interface GridMapper extends BaseMapper<Grid> {

    List<GridVO> getAllDefGridVO();
}
