/*
 * Four numbered monitor states with Chinese labels, plus helpers that list all codes and turn a
 * code into a constant name.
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
public enum MonitorStatusEnum {
    // OUT_CONTACT 失连
    // NORML 正常情况
    //    ERROR 异常
    OUT_CONTACT(0, "失连"),
    NORML(1, "正常情况"),
    NOT_START(2, "未启动"),
    ERROR(3, "检测异常");
    ;

    private final Integer type;
    private final String name;

    private MonitorStatusEnum(Integer type, String name) {
        this.type = type;
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Codes come out in declaration order: [0, 1, 2, 3].
     */
    public static List<Integer> getStatusTypeEnumS() {
        return Arrays.stream(MonitorStatusEnum.values()).map(StatusTypes -> StatusTypes.type).collect(Collectors.toList());
    }

    /**
     * 根据状态值获取对应的枚举常量名称
     *
     * @param bizStatus 状态值
     * @return 枚举常量名称，无匹配时为null
     */
    public static String getStatusTypes(Integer bizStatus) {
        // Objects.equals lets a null status pass without error and match nothing. For example, 2
        // returns "NOT_START", the constant name rather than its Chinese label, and 5 returns
        // null.
        Optional<MonitorStatusEnum> opt = Arrays.stream(MonitorStatusEnum.values())
                .filter(orderStatusEnum -> Objects.equals(orderStatusEnum.getType(), bizStatus))
                .findFirst();
        if (opt.isPresent()) {
            return opt.get().toString();
        }
        return null;
    }
}
