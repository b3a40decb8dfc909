/*
 * Turns a List<String> property into a JSON array string when MyBatis-Plus writes the column, and
 * parses that string back with fastjson on read, each element becoming a String.
 */
package weaver.monitor.rule.common.mybatis.handler;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.extension.handlers.AbstractJsonTypeHandler;

import java.util.List;

import org.apache.ibatis.type.MappedTypes;

/**
 * 字符串列表与 JSON 数组互转的 TypeHandler
 *
 */
@MappedTypes({ List.class, String.class })
public class StringArraysHandler extends AbstractJsonTypeHandler<List<String>> {

    @Override
    protected List<String> parse(String json) {
        return  JSONArray.parseArray(json, String.class);
    }

    @Override
    protected String toJson(List<String> obj) {
        return JSONArray.toJSONString(obj);
    }
}
