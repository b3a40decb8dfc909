/*
 * Reads EmeInfo rows from MEM_INFO and adds one memory-ranking query to the generic MyBatis-Plus
 * CRUD.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.EmeInfo;

public interface RmeInfoMapper extends BaseMapper<EmeInfo> {
    /**
     * The subquery keeps the largest-id row for each ip, and the outer query returns at most three
     * of those, highest MEMUSAGE first.
     */
    @Select("   select * from MEM_INFO where id  in (select max(id) from MEM_INFO GROUP BY ip) "+" order by MEMUSAGE desc limit 3 ")
    List<EmeInfo> selectRmeInfo();
}
