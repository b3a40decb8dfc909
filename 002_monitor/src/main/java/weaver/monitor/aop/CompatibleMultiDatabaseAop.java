/*
 * Around advice for JdbcTemplate calls that rewrites the SQL string given to execute(String)
 * through CompatibleMultiDatabaseUtil.compatibleSql, which also receives the template itself,
 * before the call runs; every other call runs with its arguments unchanged.
 */
package weaver.monitor.aop;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.CompatibleMultiDatabaseUtil;

public class CompatibleMultiDatabaseAop {

    protected static Logger logger = Logger.getLogger(CompatibleMultiDatabaseAop.class);

    /**
     * dao层方法切点
     */
    public void jdbcPointcut() {

    }

    // 环绕通知
    public Object dbExceptionProcess(ProceedingJoinPoint pjp) throws Throwable {

        // The intercepted target must be a JdbcTemplate, or this cast throws ClassCastException
        // before the call runs.
        JdbcTemplate jdbcTemplate = (JdbcTemplate) pjp.getThis();

        String methodName = pjp.getSignature().getName();
        Object[] args = pjp.getArgs();

        // execute(String) 调用时，将SQL转换为兼容当前数据库的写法后再执行
        if ("execute".equals(methodName) && args.length > 0 && args[0] instanceof String) {
            String sql = (String) args[0];
            sql = CompatibleMultiDatabaseUtil.compatibleSql(sql, jdbcTemplate);
            if (!((String) args[0]).toLowerCase().equals(sql)) {
                args[0] = sql;
                return pjp.proceed(args);
            }
        }
        return pjp.proceed();
    }

}
