/*
 * Around advice on JdbcTemplate.queryForList that adapts SQL and result rows to the configured
 * database. On Oracle and PostgreSQL it turns backticks in each String argument into double
 * quotes, runs the query with those arguments, and rebuilds each Map row with renamed keys so both
 * databases yield matching key names. On any other database the call runs untouched. Results whose
 * rows are not all Maps come back as returned. A second advice on queryForMap passes calls through
 * unchanged.
 */
package weaver.monitor.aop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;

@Aspect
@Component
public class XcAspect {

    /**
     * JdbcTemplate.queryForList 切点
     */
    @Pointcut("execution( * org.springframework.jdbc.core.JdbcTemplate.queryForList(..))")
    public void xcAspect() {
    }

    @Around("xcAspect()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable {
        //如果是Oracle数据库
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            //获取方法参数
            Object[] args = joinPoint.getArgs();
            //若sql语句中含有``，则替换为""，方便查询
            for (int i = 0; i < args.length; i++) {
                // Only top-level String arguments change; for example select `machineId` from t
                // becomes select "machineId" from t, so Oracle keeps the alias's case, and the
                // query then runs with this modified array.
                if (args[i] instanceof String) {
                    args[i] = args[i].toString().replace("`", "\"");
                }
            }
            //执行拦截的方法
            Object proceed = joinPoint.proceed(args);
            // Each row is copied into a new HashMap, so the returned rows are unordered and looked
            // up by exact key.
            List<Map<String, Object>> result = new ArrayList<>();
            //将Oracle返回前端的参数名进行转换
            for (Object row : (List<?>) proceed) {
                // A single non-Map row, as from queryForList(sql, elementType), returns the whole
                // result unconverted; an empty list skips both loops and yields a new empty list.
                if (!(row instanceof Map)) {
                    return proceed;
                }
            }
            List<Map<String, Object>> x = (List<Map<String, Object>>) proceed;
            for (Map<String, Object> map : x) {
                HashMap<String, Object> hashMap = new HashMap<>();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();

                    // Oracle reports unquoted column names in upper case; a key starting in lower
                    // case is kept as written.
                    if (Character.isLowerCase(key.charAt(0))) {
                        hashMap.put(key, entry.getValue());
                    } else {
                        // Twelve known upper-case column names map to fixed camelCase keys, for
                        // example MACHINEID to machineId; if a row also holds machineId, whichever
                        // entry the row map yields later wins.
                        if (key.equals("MACHINEID")) {
                            hashMap.put("machineId", entry.getValue());
                        } else if (key.equals("SERVERNAME")) {
                            hashMap.put("serverName", entry.getValue());
                        } else if (key.equals("SERVERPORT")) {
                            hashMap.put("serverPort", entry.getValue());
                        } else if (key.equals("INSTALLPATH")) {
                            hashMap.put("installPath", entry.getValue());
                        } else if (key.equals("DBID")) {
                            hashMap.put("dbId", entry.getValue());
                        } else if (key.equals("SERVERTYPE")) {
                            hashMap.put("serverType", entry.getValue());
                        } else if (key.equals("MACHINENAME")) {
                            hashMap.put("machineName", entry.getValue());
                        } else if (key.equals("DBNAME")) {
                            hashMap.put("dbName", entry.getValue());
                        } else if (key.equals("SERVICENAME")) {
                            hashMap.put("serviceName", entry.getValue());
                        } else if (key.equals("SERVICECOUNT")) {
                            hashMap.put("serviceCount", entry.getValue());
                        } else if (key.equals("IPPORT")) {
                            hashMap.put("ipPort", entry.getValue());
                        } else if (key.equals("SERVERID")) {
                            hashMap.put("serverId", entry.getValue());
                        } else if (args[0] instanceof String && args[0].toString().startsWith("select ID") &&
                                StringUtils.equals(key, "ID")) {
                            // ID stays upper case only when the first argument starts with the
                            // case-sensitive prefix select ID; for SELECT ID it becomes id.
                            hashMap.put(key, entry.getValue());
                        } else {
                            // Every other key is lowercased, for example HOST_NAME to host_name;
                            // keys starting with a digit or symbol land here too.
                            hashMap.put(key.toLowerCase(), entry.getValue());
                        }
                    }
                }
                result.add(hashMap);
            }
            return result;
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            //获取方法参数
            Object[] args = joinPoint.getArgs();
            //若sql语句中含有``，则替换为""，方便查询
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof String) {
                    args[i] = args[i].toString().replace("`", "\"");
                }
            }
            //执行拦截的方法
            Object proceed = joinPoint.proceed(args);
            // Same conversion for PostgreSQL, which folds unquoted names to lower case; the
            // rebuilt rows are again unordered HashMaps.
            List<Map<String, Object>> result = new ArrayList<>();
            //将PostgreSQL返回前端的参数名进行转换
            for (Object row : (List<?>) proceed) {
                // Non-Map rows return the raw result, as on Oracle.
                if (!(row instanceof Map)) {
                    return proceed;
                }
            }
            List<Map<String, Object>> x = (List<Map<String, Object>>) proceed;
            for (Map<String, Object> map : x) {
                HashMap<String, Object> hashMap = new HashMap<>();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();

                    // Columns arrive lowercased, so matching uses lower-case names. A quoted
                    // alias starting in lower case, such as machineId, matches nothing here and
                    // is kept as written, as on Oracle.
                    if (key.equals("machineid")) {
                        hashMap.put("machineId", entry.getValue());
                    } else if (key.equals("servername")) {
                        hashMap.put("serverName", entry.getValue());
                    } else if (key.equals("serverport")) {
                        hashMap.put("serverPort", entry.getValue());
                    } else if (key.equals("installpath")) {
                        hashMap.put("installPath", entry.getValue());
                    } else if (key.equals("dbid")) {
                        hashMap.put("dbId", entry.getValue());
                    } else if (key.equals("servertype")) {
                        hashMap.put("serverType", entry.getValue());
                    } else if (key.equals("machinename")) {
                        hashMap.put("machineName", entry.getValue());
                    } else if (key.equals("dbname")) {
                        hashMap.put("dbName", entry.getValue());
                    } else if (key.equals("servicename")) {
                        hashMap.put("serviceName", entry.getValue());
                    } else if (key.equals("servicecount")) {
                        hashMap.put("serviceCount", entry.getValue());
                    } else if (key.equals("ipport")) {
                        hashMap.put("ipPort", entry.getValue());
                    } else if (key.equals("serverid")) {
                        hashMap.put("serverId", entry.getValue());
                    } else if (args[0] instanceof String && args[0].toString().startsWith("select ID") &&
                            StringUtils.equals(key, "id")) {
                        // When the first argument starts with select ID, the key id is upper-cased
                        // so PostgreSQL callers get ID just as Oracle ones do.
                        hashMap.put(key.toUpperCase(), entry.getValue());
                    } else {
                        // Keys starting in lower case are kept; others, such as a quoted alias
                        // Total, become total.
                        hashMap.put(Character.isLowerCase(key.charAt(0)) ? key : key.toLowerCase(), entry.getValue());
                    }
                }
                result.add(hashMap);
            }
            return result;
        } else {
            // Other databases skip both the backtick rewrite and the key renaming, proceeding with
            // the original arguments.
            return joinPoint.proceed();
        }
    }

    /**
     * JdbcTemplate.queryForMap 切点
     */
    @Pointcut("execution( * org.springframework.jdbc.core.JdbcTemplate.queryForMap(..))")
    public void log123() {
    }

    /**
     * queryForMap results pass through unchanged; no conversion is done for single-row queries.
     */
    @Around("log123()")
    public Object doAround2(ProceedingJoinPoint joinPoint) throws Throwable {
        Object proceed = joinPoint.proceed();
        return proceed;
    }
}
