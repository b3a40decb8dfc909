package weaver.monitor.bean;

import javax.sql.DataSource;

/**
 * The monitor's JdbcTemplate bean (id "jdbcTemplate" in spring/core-datasource.xml). Being a
 * Spring JdbcTemplate, it is also what lookups by Spring's JdbcTemplate type find.
 */
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {

    public JdbcTemplate() {
        super();
    }

    public JdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }
}
