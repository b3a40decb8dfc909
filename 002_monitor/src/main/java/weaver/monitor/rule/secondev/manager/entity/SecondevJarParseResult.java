/*
 * Lombok-generated data holder for one scanned warn-way class, holding its name, its
 * default-receiver flags and names, the class itself and an instance built from it.
 */
package weaver.monitor.rule.secondev.manager.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.secondev.common.WarnWay;

/**
 * 二开jar包解析相关信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecondevJarParseResult {

    private String warnWayName;

    private boolean allDefaultWarnOption;

    private boolean noDefaultWarnOption;

    private List<String> cusDefaultWarnOption;

    private Class<WarnWay> mainClasses;

    private WarnWay warnWayInstance;
}
