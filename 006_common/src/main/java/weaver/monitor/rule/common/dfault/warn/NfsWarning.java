/*
 * Checks the NFS mounts configured for the machine given in conditions as machine_id, and tries to
 * repair them. Container deployments and Windows hosts are skipped. Machines that act as NFS
 * servers are excluded, and their settings are disabled by deleteNfsMachines. Settings for
 * machines outside the enabled machine list are deleted, and all settings are deleted when fewer
 * than two such machines exist. After a remote df -h probe, enabled settings for this machine that
 * are not mounted are remounted, have their fstab line written first, or are reported. All
 * messages are joined in one StringBuilder and returned as a single WarnRawDataList, or null when
 * none were added.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.thread.ThreadUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.NfsCheckHelper;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.mapper.NfsSettingMapper;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class NfsWarning implements WarnData {
    private NfsSettingMapper nfsSettingMapper = SpringContextUtil.getBean(NfsSettingMapper.class);
    private Logger logger = Logger.getLogger(NfsWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isContainerDeploy()) {
            return null;
        }
        //windows机器下，不做nfs监控
        if (SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        // Runs on every call and disables settings as a side effect before this machine is
        // considered, so a server machine is always excluded here.
        Set<String> nfsMachineIds = deleteNfsMachines();
        if (nfsMachineIds.contains((String) conditions.get("machine_id"))) {
            return null;
        }
        // The same key is read again as a String and used for every remote command and filter
        // below.
        String machineId = (String) conditions.get("machine_id");
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableE10_MicroAndE10FrontMachineInfo();
        if (machineInfos.size() > 0) {
            // Guarded by the size check, so rows are removed only when a non-empty list of enabled
            // machines exists.
            nfsSettingMapper.delete(new LambdaQueryWrapper<NfsSetting>()
                    .notIn(NfsSetting::getLocalMachineId, machineInfos.stream().map(MachineInfo::getId).collect(Collectors.toList())));
        }
        if (machineInfos.size() < 2) {
            // With no condition the mapper deletes every NfsSetting row; with zero or one enabled
            // machine no NFS check runs.
            nfsSettingMapper.delete(null);
            return null;
        }
        // The timeout is 3 * 60 * 1000 = 180000 ms. The output itself is not parsed; it only shows
        // whether the command finished.
        String testDf = RemoteShellUtils.executeCommand("df -h", "df -h", 3 * 60 * 1000L, machineId);
        // 如果执行结果为空，可能是超时了，再尝试执行一次
        if (StringUtils.isBlank(testDf)) {
            // Waits 3 s before a single retry. A second blank result returns the timeout warning
            // at once, without looking at any setting.
            ThreadUtil.sleep(3 * 1000L);
            testDf = RemoteShellUtils.executeCommand("df -h", "df -h", 3 * 60 * 1000L, machineId);
            if (StringUtils.isBlank(testDf)) {
                return WarnRawDataList.newWarnRawDataList("nfs挂载异常，df -h命令执行超时，请检查nfs服务端是否启动!");
            }
        }
        // 查询已启用的nfs配置
        List<NfsSetting> nfsSettings = nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>().
                eq(NfsSetting::getEnable, 1));
        // Loads enabled settings for all machines; the streams below keep only those whose local
        // machine is this one.
        if (nfsSettings.size() > 0) {
            // 没有挂载的本地目录
            List<NfsSetting> noMounts = nfsSettings.stream().filter(nfsSetting -> nfsSetting.getStatus().
                    equals(NfsSetting.STATUS_NO_MOUNT) && nfsSetting.getLocalMachineId().equals(machineId)).
                    collect(Collectors.toList());
            // 没有开机自动挂载的本地目录
            List<NfsSetting> noAutoMountsAndMounted = nfsSettings.stream().filter(nfsSetting -> nfsSetting.getStatus().
                    equals(NfsSetting.STATUS_NO_NORMAL) && nfsSetting.getAutoMountStatus().
                    equals(NfsSetting.AUTO_MOUNT_STATUS_NO) && nfsSetting.getLocalMachineId().equals(machineId)).
                    collect(Collectors.toList());
            // Collects every message from both loops so they are returned as one text.
            StringBuilder rs = new StringBuilder();
            if (noMounts.size() > 0) {
                for (NfsSetting noMount : noMounts) {
                    // A null auto-mount status skips every repair and gives the plain not-mounted
                    // message.
                    if (noMount.getAutoMountStatus() != null) {
                        // The machine details are looked up again for each unmounted entry and
                        // passed to every NfsCheckHelper check.
                        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                        if (noMount.getAutoMountStatus().equals(NfsSetting.AUTO_MOUNT_STATUS_YES)) {
                            autoMount(machineId, rs, noMount, machineInfo);
                        } else {
                            // Repair is tried only when the stored fstab line is present and
                            // NfsCheckHelper.checkContain accepts it for the local path; otherwise
                            // the entry is reported without any repair.
                            if (StringUtils.isNotBlank(noMount.getLineContent()) && NfsCheckHelper.checkContain(noMount.getLineContent(), noMount.getLocalPath())) {
                                NfsCheckHelper.CheckAutoMountResult checkAutoMountResult = NfsCheckHelper.checkAutoMount(noMount.getLocalPath(), machineInfo, null);
                                // 未配置开机自动挂载，写入/etc/fstab后重新检查
                                if (checkAutoMountResult.getAutoMountStatus().equals(0)) {
                                    // Writes the stored line for this machine, then checks again;
                                    // a status of 0 still means no boot-time mount is configured.
                                    NfsCheckHelper.writeFstab(machineId, noMount.getLineContent());
                                    NfsCheckHelper.CheckAutoMountResult nextCheckAutoMountResult = NfsCheckHelper.checkAutoMount(noMount.getLocalPath(), machineInfo, null);
                                    if (nextCheckAutoMountResult.getAutoMountStatus().equals(0)) {
                                        // 自动修复无效的情况，就发告警
                                        rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs!且/etc/fstab未配置开机挂载!自动执行修复失败!");
                                    } else {
                                        // 自动修复成功，记录日志，继续执行自动挂载流程
                                        logger.info("本地目录:{}未挂载nfs!且/etc/fstab未配置开机挂载!自动执行修复成功!即将执行自动挂载!", noMount.getLocalPath());
                                        // Once fstab is fixed, the same mount-and-recheck path as
                                        // for entries already set to auto-mount follows.
                                        autoMount(machineId, rs, noMount, machineInfo);
                                    }
                                } else {
                                    // Here fstab already holds the line despite the stored status,
                                    // so only the mount step is needed.
                                    autoMount(machineId, rs, noMount, machineInfo);
                                }
                            } else {
                                rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs!且/etc/fstab未配置开机挂载!");
                            }
                        }
                    } else {
                        rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs!");
                    }
                }
            }
            // These entries are reported only; no fstab write or mount is tried for them.
            if (noAutoMountsAndMounted.size() > 0) {
                for (NfsSetting nfsSetting : noAutoMountsAndMounted) {
                    rs.append("本地目录:").append(nfsSetting.getLocalPath()).append("在/etc/fstab未配置开机挂载!");
                }
            }
            // A blank builder means nothing was found, and null is returned.
            return StringUtils.isNotBlank(rs.toString()) ? WarnRawDataList.newWarnRawDataList(rs.toString()) : null;
        }
        return null;
    }

    /**
     * Triggers NfsCheckHelper.autoMount for the machine (the message calls it mount -a), then
     * checks the local path again without the last flag. An nfsStatus of 1 counts as mounted. Both
     * outcomes append a message, so even a successful repair yields a warning marked as ignorable.
     */
    private static void autoMount(String machineId, StringBuilder rs, NfsSetting noMount, MachineInfo machineInfo) {
        NfsCheckHelper.autoMount(machineId);
        NfsCheckHelper.CheckMountResult result = NfsCheckHelper.check(noMount.getLocalPath(), machineInfo, false);
        if (result.nfsStatus == 1) {
            rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs，已执行自动挂载成功，此条告警可忽略。");
        } else {
            rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs!执行自动挂载(mount -a)失败,请检查nfs服务是否正常");
        }
    }

    /**
     * 获取作为nfs服务端的机器id，并停用这些机器上的nfs检测配置
     *
     * @return id列表
     */
    private Set<String> deleteNfsMachines() {
        // 根据ip获取machineId
        Set<String> nfsMachineIds = nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>()
                        .eq(NfsSetting::getEnable, 1).isNotNull(NfsSetting::getNfsIp)).stream()
                .map(NfsSetting::getNfsIp)
                .filter(nfsIp -> StringUtils.isNotEmpty(MachineInfoManager.getInstance().getMachineIdByIp(nfsIp)))
                .map(nfsIp -> MachineInfoManager.getInstance().getMachineIdByIp(nfsIp))
                .collect(Collectors.toSet());
        // An extra server address may come from the nfs.machine.ip setting. It is added only when
        // it resolves to a known machine id.
        String confMachineIp = SystemSetting.getProperty("nfs.machine.ip");
        if (confMachineIp != null) {
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp);
            if (StringUtils.isNotEmpty(machineId)) {
                nfsMachineIds.add(MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp));
            }
        }
        // Sets enable to 0 on every setting whose local machine is one of these servers, so later
        // runs no longer load them as enabled.
        for (String machineId : nfsMachineIds) {
            nfsSettingMapper.update(null, new LambdaUpdateWrapper<NfsSetting>()
                    .set(NfsSetting::getEnable, 0)
                    .eq(NfsSetting::getLocalMachineId, machineId));
        }
        return nfsMachineIds;
    }


}
