/*
 * Examine rule whose examine always fails and names its class loader's class, while repair and
 * rollback always succeed.
 */
package weaver.monitor.core.testrule;

import weaver.monitor.rule.ExamineExecutable;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;

public class ExamRule extends TestRule implements ExamineExecutable {
    public ExamineResult examine(Object param) {
        // The loader's simple name lets a test see which loader supplied this class.
        return new ExamineResult(getClass().getName(), false, "found " + getClass().getClassLoader().getClass().getSimpleName());
    }

    public RepairResult repair(Object param) {
        return new RepairResult(getClass().getName(), true, "repaired");
    }

    public RepairResult rollback(Object param) {
        return new RepairResult(getClass().getName(), true, "rolled back");
    }
}
