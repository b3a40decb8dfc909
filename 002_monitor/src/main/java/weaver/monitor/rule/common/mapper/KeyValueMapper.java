/*
 * Exposes only the inherited MyBatis-Plus CRUD operations for KeyValue records and declares no
 * queries of its own.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.KeyValue;

public interface KeyValueMapper extends BaseMapper<KeyValue> {
    //此处可以调BaseMapper的提供的方法

}
