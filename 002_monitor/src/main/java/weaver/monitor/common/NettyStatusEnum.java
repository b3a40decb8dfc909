/*
 * Two connection states, lost and normal, with the same code list and code-to-name lookup as the
 * four-state monitor status enum.
 */
package weaver.monitor.common;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 监控状态
 *
 */
public enum NettyStatusEnum {
    // OUT_CONTACT 失连
    // NORML 正常
    OUT_CONTACT(0, "失连"),
    NORML(1, "正常");

    private final Integer type;
    private final String name;

    private NettyStatusEnum(Integer type, String name) {
        this.type = type;
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public static List<Integer> getStatusTypeEnumS() {
        // Yields [0, 1].
        return Arrays.stream(NettyStatusEnum.values()).map(StatusTypes -> StatusTypes.type).collect(Collectors.toList());
    }

    /**
     * 根据状态值获取对应的枚举常量名称
     *
     * @param bizStatus 状态值
     * @return 枚举常量名称，无匹配时为null
     */
    public static String getStatusTypes(Integer bizStatus) {
        // A null or unknown code such as 2 returns null rather than throwing; 1 returns "NORML",
        // the constant name, not the label.
        Optional<NettyStatusEnum> opt = Arrays.stream(NettyStatusEnum.values())
                .filter(orderStatusEnum -> Objects.equals(orderStatusEnum.getType(), bizStatus))
                .findFirst();
        if (opt.isPresent()) {
            return opt.get().toString();
        }
        return null;
    }
}
