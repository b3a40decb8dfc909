/*
 * MyBatis-Plus mapper that offers only the inherited CRUD operations for Card.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.dashboard.Card;

public interface CardMapper extends BaseMapper<Card> {
}
