/*
 * Reads and writes the operation table, which links a request URL to an operation definition, and
 * reads recent operationlog rows. URL lookups go through a static ConcurrentHashMap shared by
 * every instance, so cached results outlive each manager that getInstance creates. Nothing in this
 * class removes or replaces a cached list, so a row that addOperation adds for a URL already in
 * the cache is not seen by queryOperation while the class stays loaded. Each method catches and
 * logs database errors and returns false or null.
 */
package weaver.monitor.rule.common.operationLog.manager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.entity.Operation;
import weaver.monitor.util.SpringContextUtil;

public class OperationManager {

    private static final Logger logger = Logger.getLogger(OperationManager.class);
    private JdbcTemplate jdbcTemplate;

    private OperationManager() {
        this.jdbcTemplate =
                SpringContextUtil.getBean(JdbcTemplate.class);
    }

    // 操作缓存
    private static ConcurrentHashMap<String, List<Map<String, Object>>> cache = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    public static OperationManager getInstance() {
        return new OperationManager();
    }

    /**
     * @methodDescription:添加停止启动监控等存操作
     * @param operation
     * @return
     */
    public boolean addOperation(Operation operation) {
        boolean success = false;
        try {
            String sql = "insert into operation(operation_url,operation_name," +
                    "operation_detail,operation_type)values(?,?,?,?)";
            // The four values bind in column order: url, name, detail, type. The result is true
            // only when at least one row is inserted.
            success = (jdbcTemplate.update(sql, operation.getOperationUrl(), operation.getOperationName(),
                    operation.getOperationDetail(), operation.getOperationType()) > 0) ? true : false;
        } catch (Exception e) {
            logger.error("Unexpected error occur at addOperationLog of OperationManager , cause: ", e);
        }
        return success;
    }

    /**
     * @methodDescription:根据url查询操作类型
     * @param operationUrl
     * @return
     */
    public List<Map<String, Object>> queryOperation(String operationUrl) {
        // 优先读缓存
        if(cache.get(operationUrl) != null){
            // Callers get the cached list object itself, so changing it changes what every later
            // lookup for this URL returns.
            return cache.get(operationUrl);
        }

        List<Map<String, Object>> rs = null;
        try {
            String sql = "select * from operation where operation_url=?";
            rs= jdbcTemplate.queryForList(sql, operationUrl);
            // Only successful, non-empty queries are cached. On failure null is returned and the next call
            // tries the database again.
            if (!rs.isEmpty()) {
                // Two concurrent first lookups of one URL may each query and put. The later put
                // replaces the earlier list, and both lists come from the same query.
                cache.put(operationUrl,rs);
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at queryOperation of OperationManager , cause: ", e);
        }
        return rs;
    }

    /**
     * @methodDescription:查询操作日志
     * @param  size  查询数据数量
     * @return
     */
    public List<Map<String, Object>> getOptionLog(int size) {
        List<Map<String, Object>> rs = null;
        try {
            // In MySQL-style limit 0,?, zero rows are skipped and at most size rows are returned,
            // newest operation_time first. For example, size 10 yields the ten latest entries, and
            // size 0 yields an empty list.
            String sql = "select ip,operation_type,operation_name,operation_detail,handler,operation_time,log_time,introduce from operationlog order by operation_time desc limit 0,?";
            rs= jdbcTemplate.queryForList(sql, size);
        } catch (Exception e) {
            logger.error("Unexpected error occur at queryOperation of OperationManager , cause: ", e);
        }
        return rs;
    }



}
