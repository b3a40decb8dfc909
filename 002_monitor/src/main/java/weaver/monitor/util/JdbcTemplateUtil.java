/*
 * Caches the database product name and runs paged queries through the Spring JdbcTemplate.
 * getDataBaseName fills a static cache on first success; DataBaseName compares that cached name
 * with the enum constants. queryListForPage runs the full query to count rows, then reruns it with
 * LIMIT/OFFSET appended and wraps the page in PageInfo.
 */
package weaver.monitor.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.PageInfo;

public class JdbcTemplateUtil {


    /**
     * Lowercased product name shared by every caller once it is set.
     */
    private static String dataBaseName = null;

    public static String getDataBaseName(){
        return getDataBaseName(SpringContextUtil.getBean(JdbcTemplate.class));
    }

    public static String getDataBaseName(JdbcTemplate jdbcTemplate){
        // A failed lookup leaves the cache null, so the next call retries. Once set, the value is
        // kept even when a different JdbcTemplate is passed.
        if(dataBaseName == null){
            Connection conn = null;
            try {
                conn = jdbcTemplate.getDataSource().getConnection();
                dataBaseName = conn.getMetaData().getDatabaseProductName().toLowerCase();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
        }

        return dataBaseName;
    }



    private enum DataBaseEnum {
        mysql,
        h2;
    }

    public static class DataBaseName {
        public static boolean isMysql(){
            // Matches only when the lowercased product name is exactly "mysql" or "h2".
            return DataBaseEnum.mysql.name().equals(getDataBaseName());
        }

        public static boolean isH2(){
            return DataBaseEnum.h2.name().equals(getDataBaseName());
        }
    }

    /**
     * 查询数据分页的工具类
     * @param sql 查询出所有数据的sql
     * @param queryArgs sql参数
     * @param page 查询第几页的数据 从 1 开始
     * @param size  查询一页多少数据
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> PageInfo<T> queryListForPage(String sql, Object[] queryArgs, Integer page, Integer size) {

        // Without a RowMapper, each element of the content is a column-name-to-value Map; the cast
        // to List<T> is unchecked.
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        /* 1、获取总数据条数 */
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, queryArgs);
        // The total comes from running the complete query and counting its rows in memory.
        int totalSize = 0;
        if (ObjectUtils.isNotEmpty(mapList)) {
            totalSize = mapList.size();
        }

        // No rows yields a PageInfo with empty content and every count at 0, without a second
        // query.
        if (totalSize == 0) {
            PageInfo<T> bean = new PageInfo<>();
            bean.setContent(new ArrayList<>());
            bean.setElementTotalSize(0);
            bean.setPage(0);
            bean.setSize(0);
            bean.setTotalPage(0);
            bean.setTotalSize(0);
            return bean;
        }

        /* 2、重新拼接分页查询sql */
        Integer totalPage = null;
        if (page != null && size != null) {
            // Rounds up: 23 rows with size 10 gives totalPage 3. A requested page of 5 is clamped
            // to 3, giving offset 20 and the last 3 rows.
            totalPage = (totalSize % size == 0) ? (totalSize / size) : (totalSize / size + 1);
            if (page > totalPage) {
                page = totalPage;
            }
            int offset = (page - 1) * size;
            int limit = size;
            // The appended LIMIT/OFFSET clause is MySQL and H2 syntax. If page or size is null, no
            // clause is added, the whole result is fetched again and totalPage stays null.
            sql += " limit " + limit + " offset " + offset;
        }

        List<T> maps = (List<T>) jdbcTemplate.queryForList(sql, queryArgs);

        PageInfo<T> bean = new PageInfo<>();
        bean.setContent(maps);
        bean.setElementTotalSize(maps.size());
        bean.setPage(page);
        bean.setSize(size);
        bean.setTotalPage(totalPage);
        bean.setTotalSize(totalSize);
        return bean;
    }


    /**
     * 查询数据分页的工具类
     * @param sql 查询出所有数据的sql
     * @param queryArgs sql参数
     * @param page 查询第几页的数据 从 1 开始
     * @param size  查询一页多少数据
     * @return
     */
    public static <T> PageInfo<T> queryListForPage(String sql, Object[] queryArgs, RowMapper<T> rowMapper, Integer page, Integer size) {

        // Same flow as the Map-based overload, except that rows of the page query are built by
        // rowMapper; the counting query still returns Maps.
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        /* 1、获取总数据条数 */
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, queryArgs);
        int totalSize = 0;
        if (ObjectUtils.isNotEmpty(mapList)) {
            totalSize = mapList.size();
        }

        if (totalSize == 0) {
            PageInfo<T> bean = new PageInfo<>();
            bean.setContent(new ArrayList<>());
            bean.setElementTotalSize(0);
            bean.setPage(0);
            bean.setSize(0);
            bean.setTotalPage(0);
            bean.setTotalSize(0);
            return bean;
        }

        /* 2、重新拼接分页查询sql */
        Integer totalPage = null;
        if (page != null && size != null) {
            totalPage = (totalSize % size == 0) ? (totalSize / size) : (totalSize / size + 1);
            if (page > totalPage) {
                page = totalPage;
            }
            int offset = (page - 1) * size;
            int limit = size;
            sql += " limit " + limit + " offset " + offset;
        }

        // Only the page query uses rowMapper; queryArgs are bound to both queries.
        List<T> maps = jdbcTemplate.query(sql, queryArgs,rowMapper);

        PageInfo<T> bean = new PageInfo<>();
        bean.setContent(maps);
        bean.setElementTotalSize(maps.size());
        bean.setPage(page);
        bean.setSize(size);
        bean.setTotalPage(totalPage);
        bean.setTotalSize(totalSize);
        return bean;
    }


    /**
     * 查询数据分页的工具类
     * @param sql 查询出所有数据的sql
     * @param page 查询第几页的数据 从 1 开始
     * @param size  查询一页多少数据
     * @return
     */
    public static <T> PageInfo<T> queryListForPage(String sql,  Integer page, Integer size) {
        // Passes null query arguments, so sql must have no placeholders.
        return queryListForPage(sql, null, page, size);
    }
}
