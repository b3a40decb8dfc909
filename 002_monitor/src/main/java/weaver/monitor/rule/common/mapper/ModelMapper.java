/*
 * Adds two ModelVO lookups to the inherited CRUD set. getModelVOByMId binds its argument as id,
 * and both methods are declared to return a single ModelVO rather than a list.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

import weaver.monitor.rule.common.entity.dashboard.Model;
import weaver.monitor.vo.output.dashboard.ModelVO;

public interface ModelMapper extends BaseMapper<Model> {

	ModelVO getAllModelVO();
	
	ModelVO getModelVOByMId(@Param("id") String id);
}
