/*
 * A Spring-managed scheduled rule whose settings (disabled and valid flags, timeout, priority,
 * delay, cron schedule, name, type, server URL) are injected from core.updateRule properties.
 * process sleeps a random time of up to three hours, then makes sure the publickey2 table exists
 * with a seeded row, and returns early when autoUpgrade is false or the company name is blank.
 * update asks checkPublic, which reads and refreshes the stored key and its timestamp against the
 * upgrade server, and only downloads a package through the HTTP client when that check returns
 * true. Errors inside process are logged and swallowed, while checkPublic prints and rethrows
 * them.
 */
package weaver.monitor.rule.update;

import java.io.File;
import java.text.ParseException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.http.UpgradeHttpClient;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduledExecutable;

@Component
public class UpdaterRule implements CronScheduledExecutable {

    private static final Logger log = Logger.getLogger(UpdaterRule.class);

    @Autowired
    private UpgradeHttpClient httpClient;

    /**
     * 规则id
     */
    private String id = UpdaterRule.class.getName();
    /**
     * 规则是否禁用，禁用之后不会被执行
     */
    @Value("${core.updateRule.disable}")
    private boolean disable;
    /**
     * 规则执行超时时间，单位（毫秒）
     */
    @Value("${core.updateRule.timeout}")
    private long timeout;
    /**
     * 本规则执行优先级
     */
    @Value("${core.updateRule.priority}")
    private String priority;
    /**
     * 本规则执行延迟，单位（毫秒）
     */
    @Value("${core.updateRule.delay}")
    private long delay;
    /**
     * 本规则执行定时表达式 定义：ss mm HH dd MM ? yyyy
     */
    @Value("${core.updateRule.cronExpression}")
    private String cronExpression;
    /**
     * 本规则定义的版本信息
     */
    @Value("${core.updateRule.version}")
    private String version;
    /**
     * 规则是否有效，无效之后，规则不会有任何作用。
     */
    @Value("${core.updateRule.valid}")
    private boolean valid;
    /**
     * 规则名称，方便运维进行管控，比id易于阅读
     */
    @Value("${core.updateRule.name}")
    private String name;
    /**
     * 规则类型
     */
    @Value("${core.updateRule.ruleType}")
    private String ruleType;
    @Value("${core.updateRule.serverUrl}")
    private String serverUrl;
    @Value("${core.updateRule.maxSleepTime}")
    private int maxSleepTime;

    @Value("${core.scanRule.scanPath}")
    private String scanPath;
    @Autowired
    private JdbcTemplate jdbcTemplate;


    public static final int DEFAUL_TIMEOUT = 10000;
    public static final Priority DEFAUL_PRIORITY = Priority.DEFALUT_LEVEL;
    public static final int DEFAUL_DELAY = 0;
    /**
     * Quartz fields are second, minute, hour, day, month and weekday, so this fires daily at
     * 01:00:00; getCronExpression returns it when the configured expression fails to parse.
     */
    protected static CronExpression DEFAULT_CRON_EXPRESSION;
    static {
        try {
            DEFAULT_CRON_EXPRESSION = new CronExpression("0 0 1 * * ?");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void process() {
        try {
            // nextInt's upper bound is exclusive, giving 0 to 10799 seconds; for example, 3600
            // becomes 3,600,000 ms and is logged as 3600s, and the long multiplier keeps the
            // product in long arithmetic.
            long sleepTime = RandomUtils.nextInt(0, 10800) * 1000L;
            log.info("UpdaterRule random sleep time: {}s", sleepTime / (long) 1000);
            Thread.sleep(sleepTime);
            // Once the table exists, CREATE TABLE fails, and the insert with the fixed id 1 fails
            // on a duplicate key, so these errors are printed and ignored, letting every later run
            // continue.
            try {
                jdbcTemplate.execute("CREATE TABLE publickey2 ( id INTEGER PRIMARY KEY AUTO_INCREMENT,    publickey VARCHAR (5000),  time  INTEGER  DEFAULT 0 )");
                jdbcTemplate.execute("insert into publickey2 (id,publickey) values (1,'MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr+6gQZA3ZDvoRWGrFJYY+co9jMMY9cvN0xCgBQ/a3sGlD4OyHxZwZznkvZOeMcxh7O0LSjy96AwzN7Jn0Ec5XChIRckwlOhKmwVHbYhPhSyd9oXyZFf9zRqeRQmP8IOlKs8IB/H4fNi7cenxASbWDV/XhwlxAS9pqQbYJMOjHpBGh9aGb2mpBRsnt2YUIovxIEFRwnjHwIczxu9eWQUPEHnsQD7pge3tSJ/yGCWqGmk/4uVfGvN6w/QeJnADW5+KD42I0PoGC+TshRfmi+4ua3oVW6XwraYYJKZ7mmAMgSx4N/Ly/NibzPCLYQyUO1TRX6mGxoS7hCpVfETbmT0+5wIDAQAB')");
            }catch (Exception e){
                e.printStackTrace();
            }

            log.info("check to init montior LN if require...");
            // equalsIgnoreCase on a null property returns false, so a missing autoUpgrade setting
            // does not stop the run; a non-String value would throw on the cast and be caught
            // below.
            if("false".equalsIgnoreCase((String) MonitorConfig.getProperty("autoUpgrade"))){
                log.info("autoUpgrade is false, cancel update");
                return ;
            }
            // Objects.toString maps a null property to "", so an absent company name counts as
            // blank.
            if(StringUtils.isBlank(Objects.toString(MonitorConfig.getProperty("ecologyCompanyName"), ""))){
                log.warn("company name is still empty, cancel update...");
                return ;
            }

        }catch (Throwable e){
            log.error("升级异常",e);
        }
    }

    /**
     * Returns true only when the stored timestamp is more than 72 hours old and the server answers
     * with an empty string; a non-empty answer replaces the stored key, resets the timestamp and
     * returns false, and so does a recent timestamp.
     */
    private boolean checkPublic(){
        try{
            try {
                jdbcTemplate.execute("CREATE TABLE publickey2 ( id INTEGER PRIMARY KEY AUTO_INCREMENT,    publickey VARCHAR (5000),  time  INTEGER  DEFAULT 0 )");
                jdbcTemplate.execute("insert into publickey2 (id,publickey) values (1,'MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr+6gQZA3ZDvoRWGrFJYY+co9jMMY9cvN0xCgBQ/a3sGlD4OyHxZwZznkvZOeMcxh7O0LSjy96AwzN7Jn0Ec5XChIRckwlOhKmwVHbYhPhSyd9oXyZFf9zRqeRQmP8IOlKs8IB/H4fNi7cenxASbWDV/XhwlxAS9pqQbYJMOjHpBGh9aGb2mpBRsnt2YUIovxIEFRwnjHwIczxu9eWQUPEHnsQD7pge3tSJ/yGCWqGmk/4uVfGvN6w/QeJnADW5+KD42I0PoGC+TshRfmi+4ua3oVW6XwraYYJKZ7mmAMgSx4N/Ly/NibzPCLYQyUO1TRX6mGxoS7hCpVfETbmT0+5wIDAQAB')");
            }catch (Exception e){
                e.printStackTrace();
            }
            // queryForMap requires exactly one row; zero rows or several rows throw and are
            // rethrown below.
            Map<String, Object> map = jdbcTemplate.queryForMap("select publickey,time from publickey2 ");
            String publickey = map.get("publickey")+"";
            String time = map.get("time")+"";
            long timeL = Long.parseLong(time);
            // The stored seconds are scaled to milliseconds, and 72*60*60*1000 = 259,200,000 ms
            // still fits in an int; the seeded row has time 0, so on the first check the
            // difference is the whole epoch time and the branch is taken.
            if(System.currentTimeMillis()-timeL*1000L>72*60*60*1000) {
                String servicePublicKey = httpClient.getPublicKey(serverUrl + "publicKey", publickey);
                if (!servicePublicKey.equals("")) {
                    // time column holds seconds
                    jdbcTemplate.update("update publickey2 set publickey=? ,time = ?", servicePublicKey, System.currentTimeMillis() / 1000L);
                    return false;
                } else {
                    return true;
                }
            } else {
               log.info("更新检测publickey有改动,停止更新3天");
               return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The method declares no checked exceptions, so only unchecked ones reach here, and
            // rethrowing passes them on to update's caller after printing.
            throw e;
        }
    }

    /**
     * Returns null whenever checkPublic is false; otherwise it returns the file the HTTP client
     * produces from serverUrl and the scan path.
     */
    public File update() throws Exception {
        if(!checkPublic()){
            return null;
        } else {
           return httpClient.upgradePost(serverUrl, scanPath);
        }
    }

    @Override
    public String toString() {
        return "UpdaterRule [timeout=" + timeout + ", priority=" + priority + ", delay=" + delay + ", cronExpression="
                + cronExpression + "]";
    }

    @Override
    public Priority getPriority() {
        // The configured string is converted on each call, with DEFAUL_PRIORITY passed as the
        // fallback.
        return Priority.toPriority(priority, DEFAUL_PRIORITY);
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RuleType getRuleType() {
        // Converted on each call, with RuleType.CORE passed as the fallback.
        return RuleType.toRuleType(ruleType, RuleType.CORE);
    }

    public String getVersion() {
        return version;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }


    @Override
    public CronExpression getCronExpression() {
        try {
            // Parsed on every call, so a bad expression prints its error each time and yields
            // DEFAULT_CRON_EXPRESSION.
            return new CronExpression(cronExpression);
        } catch (ParseException e) {
            e.printStackTrace();
            return DEFAULT_CRON_EXPRESSION;
        }
    }

}
