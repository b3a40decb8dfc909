/*
 * MyBatis-Plus mapper for entity_disk with a latest-row-per-disk query and a batch insert.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.EntityDisk;

public interface EntityDiskMapper extends BaseMapper<EntityDisk> {


    /**
     * Returns one row per ip and shell_path pair, the one with the largest id, sorted by
     * create_time with the newest first.
     */
    @Select(" select * from entity_disk " +
            "  where id  " +
            "in (select max(id) from entity_disk " +
            "  GROUP BY ip ,shell_path)  order by create_time desc")
    List<EntityDisk> selectEntityDisk();

    int batchInsert(List<EntityDisk> diskList);
}
