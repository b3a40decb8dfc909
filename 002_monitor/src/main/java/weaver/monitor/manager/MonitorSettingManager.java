/*
 * Holds monitor system settings in a name/value table and, when the local IP changes, carries the
 * new address into machine records, agent setup, data tables and config files. Lookups go through
 * the MyBatis-Plus mapper, and setSetting updates an existing row or falls back to addSetting.
 * setLocalIp stores the new IP as a setting, updates the local machine record, resets the machine
 * cache, sets up the local agent again and finally calls setIpOtherChange. That method rewrites IP
 * columns in a fixed list of tables, empties three tables and replaces the old IP inside three
 * files.
 */
package weaver.monitor.manager;

import cn.hutool.core.io.FileUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.monitor.MonitorSystemSettings;
import weaver.monitor.rule.common.mapper.MonitorSystemSettingsMapper;
import weaver.monitor.util.SpringContextUtil;

//数据库设置表
public class MonitorSettingManager
{
    private static final Logger logger = Logger.getLogger(MonitorSettingManager.class);

    private MonitorSettingManager()
    {
    }

    private static class MonitorSettingManagerHolder
    {
        private final static MonitorSettingManager MONITORSETTINGMANAGER = new MonitorSettingManager();
    }

    public static MonitorSettingManager getInstance()
    {
        return MonitorSettingManagerHolder.MONITORSETTINGMANAGER;
    }

    /**
     * Both beans come from the Spring context at construction, so the context must be available
     * before getInstance is first used.
     */
    private MonitorSystemSettingsMapper mapper = SpringContextUtil.getBean(MonitorSystemSettingsMapper.class);

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Unlike the enum overload, a query failure here reaches the caller instead of yielding null.
     */
    public String getSetting(String setName)
    {
        MonitorSystemSettings monitorSystemSettings = mapper.selectOne(new LambdaQueryWrapper<MonitorSystemSettings>().eq(MonitorSystemSettings::getSetName, setName));
        if (monitorSystemSettings == null)
        {
            return null;
        }
        return monitorSystemSettings.getSetValue();
    }

    public String getSetting(MonitorSettingsName setName)
    {
        MonitorSystemSettings monitorSystemSettings = null;
        try
        {
            monitorSystemSettings = mapper.selectOne(new LambdaQueryWrapper<MonitorSystemSettings>().eq(MonitorSystemSettings::getSetName, setName.getSettingName()));
        }
        catch (Exception e)
        {

        }
        // Null means either no row has this name or the query threw.
        if (monitorSystemSettings == null)
        {
            return null;
        }
        return monitorSystemSettings.getSetValue();
    }

    /**
     * Example: if the hostList row is absent, getSetting(HOST_LIST, "[]") returns "[]"; a stored
     * empty string is returned as is, because only null triggers the default.
     */
    public String getSetting(MonitorSettingsName setName, String defaultValue)
    {
        String realValue = getSetting(setName);
        if (realValue == null)
        {
            return defaultValue;
        }

        return realValue;
    }

    //设置一个本地ip
    public boolean setLocalIp(String setIp, boolean allow127)
    {
        // The setting is written first; if that write fails, nothing else is changed and false is
        // returned.
        boolean status = setSetting(MonitorSettingsName.IP_BEEN_SET, setIp);
        logger.info("修改本地ip,日志设置表{}", status);
        if (!status)
        {
            return status;
        }
        MachineInfo localMachineInfo = MachineInfoManager.getInstance().getLocalMachine();
        String oldIp = localMachineInfo.getIp();
        logger.info("修改本地ip,旧ip{}", oldIp);
        // Same IP: the setting is stored but the machine record, tables and files are left alone.
        if (oldIp.equals(setIp))
        {
            logger.info("修改本地ip,旧ip和新ip一致{},{}", oldIp, setIp);
            return status;
        }
        // The machine row is updated before the cache reset and agent setup, and the table and
        // file rewrite runs last with the old IP captured above. The updateMachine result is only
        // logged, so the returned status reflects the setting write alone.
        localMachineInfo.setIp(setIp);
        logger.info("修改本地ip,machine_info{},{}", localMachineInfo, MachineInfoManager.getInstance().updateMachine(localMachineInfo));
        MachineInfoManager.getInstance().resetLocalCache();
        MonitorAgentManager.getInstance().setLocalAgent();
        setIpOtherChange(setIp, oldIp);
        return status;
    }

    /**
     * Each table, truncate and file step catches its own errors, so one failure does not stop the
     * rest, and nothing is reported back to the caller.
     */
    public void setIpOtherChange(String setIp, String oldIp)
    {
        //替换表中ip
        String array[] = "CONCURRENT_INFO,CPU_INF,OEVENT_INFO,IO_INFO,JVM_MEM_INFO,JVM_MEM_INFO_JSTATE,LOADAVG_INFO,MEM_INFO,NET_INFO,POOL_INFO,PORT_INFO,THREAD_INFO,USER_EXP_BASE_INFO,USER_EXP_INFO,USER_INFO,WEIXINSETING,accesslog,interceptURLLOG,modify_sql_stats,weaverSqlText,serverinfos,weaverSqlText,around_server".split(",");

        for (String s : array)
        {
            try
            {
                // Table names are joined into the SQL text while both IP values are bound. If the
                // statement with the upper-case IP column throws, it is retried with a lower-case
                // ip column.
                int i = jdbcTemplate.update("update " + s + " set IP=? where IP=?", new Object[] {setIp + "", oldIp});
                logger.info("表" + s + "数据修改成功!" + i + ">ip>" + oldIp + ">>" + setIp);
            }
            catch (Exception e)
            {
                try
                {
                    int i = jdbcTemplate.update("update " + s + " set ip=? where ip=?", new Object[] {setIp + "", oldIp});
                    logger.info("表" + s + "数据修改成功!" + i + ">ip>" + oldIp + ">>" + setIp);
                }
                catch (Exception e1)
                {

                    logger.error("表" + s + "数据修改错误!" + e.getMessage());
                }
            }
        }

        String array2[] = new String[] {"truncate table redis_data;", "truncate table redisseting;", "truncate table mysqlseting;"};
        for (String s : array2)
        {
            try
            {
                int i = jdbcTemplate.update(s);
                logger.info("表" + s + "数据修改成功!" + i + ">ip>" + oldIp + ">>" + setIp);
            }
            catch (DataAccessException e)
            {
                e.printStackTrace();
            }
        }
        // Files that do not exist are skipped; each existing file is read and written back whole
        // in UTF-8.
        File files[] = new File[] {new File(RuntimeUtil.getMonitorAppConf(), "/ansible/connection_hosts"), new File(RuntimeUtil.getMonitorPath(),
                "/app/importantConfig/imConfig.txt"), new File(RuntimeUtil.getMonitorPath(), "/app/importantConfig/fileConfig.properties"),};
        for (File f : files)
        {
            try
            {
                if (f.exists())
                {
                    List<String> lines = FileUtil.readLines(f, "utf-8");
                    List<String> reasultlinse = new ArrayList<>();
                    for (String s : lines)
                    {
                        if (s.contains(oldIp))
                        {
                            reasultlinse.add(s.replace(oldIp, setIp));
                        }
                        else
                        {
                            reasultlinse.add(s);
                        }
                    }
                    FileUtil.writeLines(reasultlinse, f, "utf-8");
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }

    }

    //    根据key设置value
    public boolean setSetting(MonitorSettingsName key, String value)
    {
        // A count rather than selectOne decides update versus insert, so several rows with this
        // name are all updated together.
        Long count = mapper.selectCount(new LambdaQueryWrapper<MonitorSystemSettings>().eq(MonitorSystemSettings::getSetName, key.getSettingName()));
        if (count > 0)
        {
            // The entity's non-null fields become the SET columns, so both name and value are
            // written; true if any row changed.
            return mapper.update(new MonitorSystemSettings(key.getSettingName(), value), new LambdaUpdateWrapper<MonitorSystemSettings>().eq(MonitorSystemSettings::getSetName, key.getSettingName())) > 0;
        }
        else
        {
            return addSetting(key, value);
        }
    }

    //    根据key添加value
    public boolean addSetting(MonitorSettingsName key, String value)
    {
        // Any insert error, such as a constraint violation, becomes false.
        try
        {
            return mapper.insert(new MonitorSystemSettings(key.getSettingName(), value)) > 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public List<MonitorSystemSettings> getAllSettings()
    {
        // A null wrapper selects every row with no filter.
        return mapper.selectList(null);
    }

    public enum MonitorSettingsName
    {
        /**
         * Each constant carries the setName column value it maps to; START_BATCH_MAX_NUM
         * concatenates to start.batch.maxNum.
         */
        IP_BEEN_SET("setting-ip"), H2_CONSOLE_ENABLE("h2.console.enable"), HOST_STATUS("hoststatus"), HOST_LIST("hostList"), NETWORK_OPEN("networkOpen"), START_BATCH_MAX_NUM("start" + ".batch" + ".maxNum");

        String settingName;

        MonitorSettingsName(String name)
        {
            settingName = name;
        }

        public String getSettingName()
        {
            return settingName;
        }
    }
}
