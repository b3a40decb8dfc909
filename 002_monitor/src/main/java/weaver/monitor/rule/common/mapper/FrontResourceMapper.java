/*
 * MyBatis-Plus mapper for FrontResource that adds a bulk delete of the resources belonging to the
 * given page ids.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import weaver.monitor.rule.common.entity.FrontResource;

public interface FrontResourceMapper  extends BaseMapper<FrontResource> {

    void deleteResourceByPageId(@Param("pageIds") List<Long> pageIds);

}
