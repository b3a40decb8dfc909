/*
 * Keeps the warn-way scan results in a static cache: the first call runs the scan, and later calls
 * return that same list.
 */
package weaver.monitor.rule.secondev.manager;

import java.util.List;

import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;

public class SecondDevManager {

    private static List<SecondevJarParseResult> cache = null;

    public static List<SecondevJarParseResult> getAllWarnWay() {
        if (cache == null) {
            cache = SecondDevJarScanner.scanSecondDevWarnWay();
        }
        return cache;
    }
}
