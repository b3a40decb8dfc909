/*
 * Finds warn-way classes by reflection and turns each one into a parse result holding its name,
 * its default-receiver settings and a live instance. Scanning covers only the fixed package below.
 * It keeps only types that are annotated with SecondDevWarnWay and also implement WarnWay, and it
 * drops any class whose instantiation fails.
 */
package weaver.monitor.rule.secondev.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.secondev.annotation.AllDefaultWarnOption;
import weaver.monitor.rule.secondev.annotation.CusDefaultWarnOption;
import weaver.monitor.rule.secondev.annotation.SecondDevWarnWay;
import weaver.monitor.rule.secondev.common.WarnWay;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;

public class SecondDevJarScanner {

    private static final Logger logger = Logger.getLogger(SecondDevJarScanner.class);

    private static final String WARN_WAY_PACKAGE_NAME = "weaver.monitor.rule.secondev.warn.way";


    static List<SecondevJarParseResult> scanSecondDevWarnWay() {
        // Scans only type annotations under this package prefix, so annotated classes in other
        // packages are never found.
        Reflections reflections = new Reflections(WARN_WAY_PACKAGE_NAME, Scanners.TypesAnnotated);
        // 通过注解 SecondDevWarnWay 找出 SecondevJarParseResult.mainClasses
        Set<Class<?>> annotatedClasses = reflections
            .getTypesAnnotatedWith(SecondDevWarnWay.class);
        // Annotated types not assignable to WarnWay are skipped, which is what makes the unchecked
        // casts below hold.
        return annotatedClasses.stream().filter(WarnWay.class::isAssignableFrom).map(clazz -> {
            final SecondDevWarnWay secondDevWarnWay = clazz
                .getAnnotation(SecondDevWarnWay.class);
            String warnWayName = secondDevWarnWay.warnWayName();
            AllDefaultWarnOption allDefaultWarnOption = clazz
                .getAnnotation(AllDefaultWarnOption.class);
            CusDefaultWarnOption cusDefaultWarnOption = clazz
                .getAnnotation(CusDefaultWarnOption.class);
            // Without CusDefaultWarnOption this list stays empty rather than null.
            List<String> cusDefaultWarnOptionNames = new ArrayList<>();
            if (cusDefaultWarnOption != null) {
                cusDefaultWarnOptionNames = new ArrayList<>(
                    Arrays.asList(cusDefaultWarnOption.value()));
            }

            // 实例化二开类
            try {
                // Example: a class with only @CusDefaultWarnOption({"a","b"}) yields allDefault
                // false, cusDefault [a, b] and noDefault false. noDefault is true only when
                // neither default annotation is present. The instance comes from the declared
                // no-arg constructor.
                return SecondevJarParseResult.builder()
                    .warnWayName(warnWayName)
                    .mainClasses((Class<WarnWay>) clazz)
                    .warnWayInstance((WarnWay) clazz.getDeclaredConstructor().newInstance())
                    .allDefaultWarnOption(allDefaultWarnOption != null)
                    .cusDefaultWarnOption(cusDefaultWarnOptionNames)
                    .noDefaultWarnOption(allDefaultWarnOption == null && cusDefaultWarnOption == null)
                    .build();
            } catch (Exception e) {
                // A class with no accessible no-arg constructor, or whose constructor throws, is
                // logged and mapped to null, then filtered out of the list.
                logger.error("实例化二开类异常", e);
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }



}
