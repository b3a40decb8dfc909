package weaver.monitor.rule.common.upgrade.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.rule.common.mybatis.SafeSnowflakeIdGenerator;
import weaver.monitor.util.SpringContextUtil;

/**
 * Base of the upgrade mappers that keep their records in the monitor's own UP_* tables: ids for new rows and
 * the paged query.
 */
public class UpBaseMapper {

    private static final SafeSnowflakeIdGenerator ID_GENERATOR = new SafeSnowflakeIdGenerator();

    /**
     * A new snowflake id for an inserted row (the tables' id columns are decimal(20,0)).
     */
    protected long generateId() {
        return ID_GENERATOR.nextId(null);
    }

    /**
     * One page of listSql, whose last two placeholders take the page size and the offset (limit ? offset ?);
     * countSql counts every row with the same args. Page numbers start at 1.
     */
    protected <T> PageInfo<T> queryForPage(String listSql, String countSql, Object[] args, int page, int size,
                                           RowMapper<T> rowMapper) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Integer total = jdbcTemplate.queryForObject(countSql, args, Integer.class);
        int totalSize = total == null ? 0 : total;
        int safePage = Math.max(page, 1);
        int safeSize = Math.max(size, 0);
        List<Object> listArgs = new ArrayList<>(Arrays.asList(args));
        listArgs.add(safeSize);
        listArgs.add((safePage - 1) * safeSize);
        List<T> content = safeSize == 0 ? new ArrayList<>() : jdbcTemplate.query(listSql, listArgs.toArray(), rowMapper);

        PageInfo<T> pageInfo = new PageInfo<>();
        pageInfo.setContent(content);
        pageInfo.setElementTotalSize(content.size());
        pageInfo.setPage(safePage);
        pageInfo.setSize(safeSize);
        pageInfo.setTotalPage(safeSize == 0 ? 0 : (totalSize + safeSize - 1) / safeSize);
        pageInfo.setTotalSize(totalSize);
        return pageInfo;
    }
}
