/*
 * Reads and writes string pairs in the key-value table through one lazily created instance whose
 * MyBatis-Plus mapper is fetched from the Spring context when that instance is built. getValue
 * returns null for a missing key or a failed query. updateKeyValue updates the row when the key
 * exists and inserts a new one otherwise.
 */
package weaver.monitor.manager;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import weaver.monitor.rule.common.entity.KeyValue;
import weaver.monitor.rule.common.mapper.KeyValueMapper;
import weaver.monitor.util.SpringContextUtil;

//数据库设置表
public class MonitorKeyValueManager
{

    private MonitorKeyValueManager()
    {
    }

    private static class MonitorKeyValueManagerHolder
    {
        private final static MonitorKeyValueManager HOLDER = new MonitorKeyValueManager();
    }

    public static MonitorKeyValueManager getInstance()
    {
        return MonitorKeyValueManagerHolder.HOLDER;
    }

    /**
     * Resolved during construction, so the Spring context must be ready before getInstance is
     * first called.
     */
    private KeyValueMapper keyValueMapper = SpringContextUtil.getBean(KeyValueMapper.class);

    public String getValue(String key)
    {
        KeyValue keyValue = null;
        try
        {
            keyValue = keyValueMapper.selectOne(new LambdaQueryWrapper<KeyValue>().eq(KeyValue::getMKey, key));
        }
        catch (Exception e)
        {

        }
        // Null covers both an absent row and a query that threw, since the exception above is
        // swallowed.
        if (keyValue == null)
        {
            return null;
        }
        return keyValue.getMValue();
    }

    //    根据key更新value
    public boolean updateKeyValue(String key, String value)
    {
        // Existence decides between update and insert; the update returns true only if at least
        // one row changed.
        if (keyValueMapper.exists(new LambdaQueryWrapper<KeyValue>().eq(KeyValue::getMKey, key)))
        {
            return keyValueMapper
                    .update(new KeyValue(), new LambdaUpdateWrapper<KeyValue>().set(KeyValue::getMValue, value).eq(KeyValue::getMKey, key)) > 0;
        }
        else
        {
            return keyValueMapper.insert(new KeyValue(key, value)) > 0;
        }
    }
}
