/*
 * Stores a Map<String, Object> property as a JSON object string written by fastjson, and reads it
 * back with org.json, whose toMap turns nested objects and arrays into Maps and Lists.
 */
package weaver.monitor.rule.common.mybatis.handler;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.handlers.AbstractJsonTypeHandler;

import java.util.Map;

import org.apache.ibatis.type.MappedTypes;
import org.json.JSONObject;

/**
 * Map 与 JSON 对象互转的 TypeHandler
 *
 */
@MappedTypes({ Map.class, String.class, Object.class })
public class StringMapHandler extends AbstractJsonTypeHandler<Map<String, Object>> {

    @Override
    protected Map<String, Object> parse(String json) {
        return new JSONObject(json).toMap();
    }

    @Override
    protected String toJson(Map<String, Object> obj) {
        return JSON.toJSONString(obj);
    }
}
