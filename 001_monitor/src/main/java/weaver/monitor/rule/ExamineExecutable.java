package weaver.monitor.rule;

/**
 * A health-check rule: examines one thing, can repair what it found and roll the repair back.
 * Run by id through RuleRecorder.processExamine/processRepair/processRollback.
 */
public interface ExamineExecutable extends Executable {

    ExamineResult examine(Object param);

    RepairResult repair(Object param);

    RepairResult rollback(Object param);
}
