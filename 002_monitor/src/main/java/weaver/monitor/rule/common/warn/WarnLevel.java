/*
 * Three warning levels, each with a name and a numeric mark (HIGH 2, MID 1, LOW 0); of turns a
 * stored mark back into its level.
 */
package weaver.monitor.rule.common.warn;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum WarnLevel {
    /**
     * 高级别, 严重的, 需要服务运维中心排查并处理
     */
    HIGH("HIGH", 2),
    /**
     * 中级别, 警告, 需要关注
     */
    MID("MID", 1),
    /**
     * 低级别, 比如压缩成功, 网络波动
     */
    LOW("LOW", 0);


    private String levelName;

    private int levelMark;

    WarnLevel(String levelName, int levelMark) {
        this.levelName = levelName;
        this.levelMark = levelMark;
    }

    /**
     * Example: of(1) gives MID and of(5) gives null. The argument must not be null, because it is
     * unboxed for the comparison.
     */
    public static WarnLevel of(Integer levelMark) {
        List<WarnLevel> find = Arrays.stream(WarnLevel.values()).filter(warnLevel -> warnLevel.levelMark == levelMark).collect(Collectors.toList());
        return find.isEmpty() ? null : find.get(0);
    }

    public String getLevelName() {
        return levelName;
    }

    public int getLevelMark() {
        return levelMark;
    }
}
