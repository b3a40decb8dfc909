/*
 * Feeds the top-N monitoring charts: CPU and Redis QPS time series, memory records, and the three
 * fullest disks that hold a service. The mapper beans are looked up from the Spring context when
 * the class loads and are shared by all instances. The chart methods group samples by host or
 * instance into maps from an HH:mm:ss label to a value, then build one sorted, distinct label list
 * as the x axis. Errors there are printed and a partly filled result is still returned.
 * getEntityDiskTop joins enabled machines, recent disk rows and server directories to find disks
 * that actually hold a service.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.EmeInfo;
import weaver.monitor.rule.common.entity.EntityDisk;
import weaver.monitor.rule.common.entity.MachineInfo;
import weaver.monitor.rule.common.entity.RedisData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.E10druidpoolinfoMapper;
import weaver.monitor.rule.common.mapper.EntityDiskMapper;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.mapper.RedisDataMapper;
import weaver.monitor.rule.common.mapper.RmeInfoMapper;
import weaver.monitor.rule.common.serverOperation.CpuInfo;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.ui.util.NumberUtils;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.CptTopIptVO;
import weaver.monitor.vo.input.DBTimeTopIptVO;
import weaver.monitor.vo.input.MemInfoIptVO;
import weaver.monitor.vo.input.RedisTopIptVO;
import weaver.monitor.vo.output.CptTopOptVO;
import weaver.monitor.vo.output.DBTimeTopOptVO;
import weaver.monitor.vo.output.RedisTopOptVO;

public class TimeTopService {

    private static E10druidpoolinfoMapper serverInfoLogMapper = (E10druidpoolinfoMapper) SpringContextUtil.getBean(E10druidpoolinfoMapper.class);
    private static final ServerOperationRule serverOperation = ServerOperationRule.getInstance();
    private static RedisDataMapper redisDataMapper = (RedisDataMapper) SpringContextUtil.getBean(RedisDataMapper.class);
    private static RmeInfoMapper rmeInfoMapper = (RmeInfoMapper) SpringContextUtil.getBean(RmeInfoMapper.class);
    private static MachineInfoMapper machineInfoMapper = (MachineInfoMapper) SpringContextUtil.getBean(MachineInfoMapper.class);
    private static EntityDiskMapper entityDiskMapper = (EntityDiskMapper) SpringContextUtil.getBean(EntityDiskMapper.class);

    /**
     * 获取DBTimeTop
     *
     * @return DBTimeTopOptVO
     */
    public DBTimeTopOptVO getDBTimeTop(DBTimeTopIptVO inPut) {
        DBTimeTopOptVO result = new DBTimeTopOptVO();
        return result;
    }

    /**
     * 获取CPUTop
     *
     * @return DBTimeTopOptVO
     */
    public DBTimeTopOptVO getCpuTop(CptTopIptVO cptTopIptVO) {
        DBTimeTopOptVO result = new DBTimeTopOptVO();
        try {
            List<CptTopOptVO> dbTimeTopVOS = new ArrayList<>();
            Date now = new Date();
            // The window runs from the start time DateUtils derives from the input up to the
            // moment this method was entered.
            List<CpuInfo> cpuInfo = serverOperation.queryCPUInfo(DateUtils.beforeOneHourToNowDate(cptTopIptVO.getTime()), now);
            Map<String, List<CpuInfo>> collect = cpuInfo.stream().collect(Collectors.groupingBy(CpuInfo::getIp));
            collect.forEach((key, value) -> {
                // The label is the text from index 11 of yyyy-MM-dd HH:mm:ss, i.e. HH:mm:ss. If
                // two samples of one host share a label, even on different days, the first one is
                // kept.
                Map<String, Float> inverval = value.stream().filter(x -> StringUtils.isNotEmpty(x.getInfoTime())).collect(Collectors.toMap(x -> x.getInfoTime().substring(11), CpuInfo::getTotalCpu, (entity1, entity2) -> entity1));
                dbTimeTopVOS.add(CptTopOptVO.builder().interval_avg_time(inverval).ip(key).build());
            });
            // Hosts are ordered by the average of their values, highest first, because the
            // arguments to Float.compare are swapped. Example: averages 30 and 70 put the 70 host
            // first.
            List<CptTopOptVO> rs = CollectionUtil.sort(dbTimeTopVOS, (o1, o2) -> {
                List<Float> cpus1 = new ArrayList<>(o1.getInterval_avg_time().values());
                List<Float> cpus2 = new ArrayList<>(o2.getInterval_avg_time().values());
                Float avg1 = NumberUtils.avgFloatList(cpus1);
                Float avg2 = NumberUtils.avgFloatList(cpus2);
                return Float.compare(avg2, avg1);
            });
            // The x axis is the union of every host's labels, sorted by full timestamp before
            // cutting, so a host without a sample at some label simply has no entry for it.
            result.setXset(cpuInfo
                    .stream().filter(ci -> StringUtils.isNotEmpty(ci.getInfoTime())).sorted((o1, o2) -> {
                        long o1Time = DateUtil.parse(o1.getInfoTime(), "yyyy-MM-dd HH:mm:ss").getTime();
                        long o2Time = DateUtil.parse(o2.getInfoTime(), "yyyy-MM-dd HH:mm:ss").getTime();
                        return Long.compare(o1Time, o2Time);
                    })
                    .map(x -> x.getInfoTime().substring(11)).distinct().collect(Collectors.toList()));
            result.setData(rs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取RedisTop
     *
     * @return DBTimeTopOptVO
     */
    public DBTimeTopOptVO getRedisTop(RedisTopIptVO redisTopIptVO) {
        DBTimeTopOptVO result = new DBTimeTopOptVO();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            ArrayList<RedisTopOptVO> dbTimeTopVOS = new ArrayList<>();
            // The window is the last getTime() hours in epoch milliseconds, sent as strings.
            // Example: 2 gives now minus 7,200,000.
            String startTime = Long.toString(System.currentTimeMillis() - 3600000 * redisTopIptVO.getTime());
            String endTime = Long.toString(System.currentTimeMillis());
            List<RedisData> redisData = redisDataMapper.selectRedisData(startTime, endTime);
            Map<String, List<RedisData>> collect = redisData.stream().collect(Collectors.groupingBy(RedisData::getRedisName));

            collect.forEach((key, value) -> {
                // Labels keep only HH:mm:ss in the default time zone, so for each Redis name,
                // samples in the same second keep the first QPS value.
                Map<String, String> inverval = value.stream().collect(Collectors.toMap(x -> sdf.format(new Date(Long.parseLong(String.valueOf(x.getTimes())))), RedisData::getRedisQps, (entity1, entity2) -> entity1));
                dbTimeTopVOS.add(RedisTopOptVO.builder().interval_avg_time(inverval).redisName(key).build());
            });
            // As in the CPU chart, these labels are distinct and in time order.
            result.setXset(redisData.stream().sorted(Comparator.comparingLong((RedisData x) -> Long.parseLong(String.valueOf(x.getTimes()))))
                    .map(x -> sdf.format(new Date(Long.parseLong(String.valueOf(x.getTimes()))))).distinct().collect(Collectors.toList()));
            result.setData(dbTimeTopVOS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取EnityRemMemTop
     *
     * @return List<EmeInfo>
     */
    public List<EmeInfo> getMemInfoTop(MemInfoIptVO memInfo) {
        List<EmeInfo> emeInfos = rmeInfoMapper.selectRmeInfo();
        return emeInfos;
    }

    /**
     * 获取最大的磁盘使用率
     *
     * @return List<EntityDisk>
     */
    public List<EntityDisk> getEntityDiskTop(MemInfoIptVO memInfo) {
        // A set is used because a disk row can match once per service on the same machine.
        // Duplicates collapse only as far as EntityDisk equality allows.
        Set<EntityDisk> result = new HashSet<>();
        List<MachineInfo> machineInfos = machineInfoMapper.selectList(new LambdaQueryWrapper<MachineInfo>().eq(MachineInfo::getEnable, 1));
        machineInfos = machineInfos.stream().filter(machineInfo -> machineInfo.getIp() != null).collect(Collectors.toList());
        List<EntityDisk> entityDisks = entityDiskMapper.selectEntityDisk();
        entityDisks = entityDisks.stream().filter(entityDisk -> entityDisk.getIp() != null).collect(Collectors.toList());
        Map<String, List<EntityDisk>> entityDiskfForIp = entityDisks.stream().collect(Collectors.groupingBy(EntityDisk::getIp));
        // A machine counts only if it is enabled, has an ip, has disk rows and has known servers
        // under that ip.
        for (MachineInfo machineInfo : machineInfos) {
            if (entityDiskfForIp.containsKey(machineInfo.getIp())) {
                List<EntityDisk> entityDisks1 = entityDiskfForIp.get(machineInfo.getIp());
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getIpKeyMap().get(machineInfo.getIp());
                if (!CollectionUtils.isEmpty(serverInfos)) {
                    for (ServerInfo serverInfo : serverInfos) {
                        for (EntityDisk entityDisk : entityDisks1) {
                            // Rows older than the cutoff from DateUtils.beforeOneHourToNowDate(1)
                            // are skipped. createTime must have the form yyyy-MM-dd HH:mm:ss.
                            if (getDateLong(entityDisk) < DateUtils.beforeOneHourToNowDate(1).getTime()) {
                                continue;
                            }
                            // The root mount counts for every service. Any other mount counts only
                            // when the service dir lies under its path, so /data matches
                            // /data/app but not /database.
                            if (!"/".equals(entityDisk.getShellPath())) {
                                if (StringUtils.isNotBlank(entityDisk.getShellPath()) && StringUtils.isNotBlank(serverInfo.getServerDir())) {
                                    if (isUnderPath(serverInfo.getServerDir(), entityDisk.getShellPath())) {
                                        result.add(entityDisk);
                                    }
                                }
                            } else {
                                result.add(entityDisk);
                            }
                        }
                    }
                }
            }
        }
        // Sorts by percentage, highest first, and keeps at most three rows; fewer are returned
        // when fewer matched.
        return result.stream().sorted(Comparator.comparing(EntityDisk::getPercentage).reversed()).limit(3).collect(Collectors.toList());
    }

    /**
     * True when dir equals path or continues right after it with a separator. A path that already
     * ends in a separator accepts any dir with that prefix. Example: path "/opt/" and dir "/opt/x"
     * pass on the trailing slash; path "C:\app" and dir "C:\app\svc" pass because the next
     * character is a backslash.
     */
    private static boolean isUnderPath(String dir, String path) {
        if (!dir.startsWith(path)) {
            return false;
        }
        if (dir.length() == path.length() || path.endsWith("/") || path.endsWith("\\")) {
            return true;
        }
        char next = dir.charAt(path.length());
        return next == '/' || next == '\\';
    }

    private Long getDateLong(EntityDisk entityDisk) {
        // A new formatter is made on each call, so no SimpleDateFormat state is shared between
        // calls.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parse = null;
        try {
            parse = simpleDateFormat.parse(entityDisk.getCreateTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parse.getTime();
    }

}
