/*
 * Decides whether a named warning check should run now. It uses a once-a-day default time while
 * nothing is active and a three-hourly schedule while a warning is active. Callers ask shouldCheck
 * each time they could run and report results through updateWarningStatus, and both read and
 * change the same per-name entry in a static concurrent map. resetStatus and resetAll remove
 * entries, so the next shouldCheck starts again as inactive with zero timestamps.
 */
package weaver.monitor.rule.common.warn.common;

import cn.hutool.core.date.DateUtil;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.log.Logger;

/**
 * 告警检查时间控制：存在活跃告警时在固定整点高频检查，否则仅在默认时间检查
 */
public class WarnCheckTimeHelper {
    private static final Logger logger = Logger.getLogger(WarnCheckTimeHelper.class);
    /**
     * 高频检查间隔 3小时
     */
    private static final long HIGH_FREQ_INTERVAL = 3 * 60 * 60 * 1000L;

    /**
     * 最后检查时间和状态(警告类名 -> 状态信息)
     */
    private static final ConcurrentHashMap<String, WarnCheckStatus> warnCheckStatusMap = new ConcurrentHashMap<>();

    /**
     * 判断指定警告是否应该在当前时间检查
     * @param warnClassName 警告的类名
     * @param defaultTime 默认检查时间 "HH:mm"
     * @return true-应该检查，false-跳过检查
     */
    public static boolean shouldCheck(String warnClassName, String defaultTime) {
        long now = System.currentTimeMillis();
        //获取当前时间（HH：mm）
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        // 获取或创建告警状态
        WarnCheckStatus status = warnCheckStatusMap.computeIfAbsent(warnClassName,
                k -> new WarnCheckStatus(false, 0L, 0L));
        // hasActiveWarning 默认值为false，因此第一次判断警告存在与否一直返回false
        if (!status.hasActiveWarning) {
            // 不存在活跃告警，仅在默认时间检查
            boolean isDefaultTime = nowTime.trim().equalsIgnoreCase(defaultTime.trim());
            // No lastCheckTime guard applies on this path, so every call during the matching
            // minute returns true. The comparison trims and ignores case, so " 09:00" matches
            // "09:00".
            if (isDefaultTime) {
                // 更新最后检查时间,下次时候用
                status.setLastCheckTime(now);
                logger.info("告警{}在默认时间{}检查", warnClassName, defaultTime);
            }
            return isDefaultTime;
        } else {
            // 警告活跃状态，进行高频检查
            long timeSinceLastWarning = now - status.lastWarningTime;
            // 检查当前小时是否为检查小时(0,3,6,9,12,15,18,21点)
            int[] checkHours={0,3,6,9,12,15,18,21};
            // The hour is in 24-hour form, 0 to 23, and is matched against the fixed list.
            int currentHour = DateUtil.hour(new Date(), true);
            for (int checkHour : checkHours) {
                if (currentHour == checkHour) {
                    // Within a matching hour this allows at most one true per hour. With the last
                    // check at 09:05, a call at 09:40 sees 35 minutes and returns false, while a
                    // call at 12:00 passes. An entry created by computeIfAbsent has lastCheckTime
                    // 0, so its first matching hour always passes, but one created by
                    // updateWarningStatus starts at the current time.
                    long timeSinceLastCheck = now - status.lastCheckTime;
                    if (timeSinceLastCheck >= 3600000L) {
                        status.setLastCheckTime(now);
                        logger.info("告警{}处于活跃状态，进行高频检查，当前时间{}点", warnClassName, currentHour);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * 更新警告状态
     * @param warnClassName 警告的类名
     * @param hasActiveWarning 是否存在活跃的警告
     */
    public static void updateWarningStatus(String warnClassName, boolean hasActiveWarning) {
        WarnCheckStatus status = warnCheckStatusMap.get(warnClassName);
        // The first report creates the entry with both times set to now. For example, an entry
        // first recorded as active at 12:30 returns false at 12:59 and next returns true at 15:00.
        if (status == null) {
            // 首次记录该告警状态
            status = new WarnCheckStatus(hasActiveWarning, System.currentTimeMillis(), System.currentTimeMillis());
            warnCheckStatusMap.put(warnClassName, status);
        } else {
            boolean previousStatus = status.hasActiveWarning;
            status.hasActiveWarning = hasActiveWarning;
            // Only the active flag and lastWarningTime change here; lastCheckTime is left for
            // shouldCheck to manage.
            if (hasActiveWarning) {
                // 有警告存在就更新最后警告时间
                status.lastWarningTime = System.currentTimeMillis();
                logger.info("告警{}状态更新：触发高频检查，上次检查时间{}",
                        warnClassName,
                        DateUtil.format(new Date(status.lastWarningTime), "yyyy-MM-dd HH:mm:ss"));
            } else if (previousStatus && !hasActiveWarning) {
                // 从有警告变为无警告，回到默认检查时间检查
                logger.info("告警{}状态更新：告警已恢复，切换回默认时间检查", warnClassName);
            }
        }
    }

    /**
     * 重置警告状态
     * @param warnClassName 警告的类名
     */
    public static void resetStatus(String warnClassName) {
        warnCheckStatusMap.remove(warnClassName);
        logger.info("告警{}的检查状态已重置", warnClassName);
    }

    /**
     * 重置所有警告状态
     */
    public static void resetAll() {
        warnCheckStatusMap.clear();
        logger.info("所有告警的检查状态已重置");
    }

    /**
     * 警告状态信息
     */
    private static class WarnCheckStatus {
        /**
         * Changed in place by shouldCheck and updateWarningStatus. lastCheckTime moves only when
         * shouldCheck returns true or when an entry is first recorded.
         */
        private boolean hasActiveWarning;
        private long lastWarningTime;
        private long lastCheckTime;

        public WarnCheckStatus(boolean hasActiveWarning, long lastWarningTime, long lastCheckTime) {
            this.hasActiveWarning = hasActiveWarning;
            this.lastWarningTime = lastWarningTime;
            this.lastCheckTime = lastCheckTime;
        }

        public boolean isHasActiveWarning() {
            return hasActiveWarning;
        }

        public void setHasActiveWarning(boolean hasActiveWarning) {
            this.hasActiveWarning = hasActiveWarning;
        }

        public long getLastWarningTime() {
            return lastWarningTime;
        }

        public void setLastWarningTime(long lastWarningTime) {
            this.lastWarningTime = lastWarningTime;
        }

        public long getLastCheckTime() {
            return lastCheckTime;
        }

        public void setLastCheckTime(long lastCheckTime) {
            this.lastCheckTime = lastCheckTime;
        }
    }
}
