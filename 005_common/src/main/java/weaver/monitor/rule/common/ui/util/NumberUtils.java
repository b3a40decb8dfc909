package weaver.monitor.rule.common.ui.util;

import java.util.List;

/**
 * Number helpers of the UI's charts.
 */
public class NumberUtils {

    /**
     * The mean of the values (nulls left out); 0 for none.
     */
    public static Float avgFloatList(List<Float> values) {
        float sum = 0;
        int n = 0;
        for (Float value : values) {
            if (value != null) {
                sum += value;
                n++;
            }
        }
        return n == 0 ? 0f : sum / n;
    }
}
