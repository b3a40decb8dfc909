/*
 * Besides the inherited CRUD methods, selectRedisData returns every redis_data row whose times
 * value lies between the two string bounds. Both ends are included under BETWEEN, and the query
 * sets no order.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.RedisData;

public interface RedisDataMapper  extends BaseMapper<RedisData> {
    @Select("select * from redis_data where  (times between #{redisStartTime} and #{redisEndTime})")
    List<RedisData> selectRedisData(@Param("redisStartTime") String redisStartTime, @Param("redisEndTime") String redisEndTime);
}
