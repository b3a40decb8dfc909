/*
 * Outcomes of an operation task, each with a string code from getName: "1" success, "2" failure,
 * "3" rollback, "-1" still running.
 */
package weaver.monitor.rule.common.constant;

public enum OperationTaskResult {

    /**
     * 操作成功
     */
    SUCCESS("1"),
    /**
     * 操作失败
     */
    FAILURE("2"),

    /**
     * 撤销回滚
     */
    CANCLE_ROLLBACK("3"),
    /**
     * 执行中
     */
    IN_OPERATION("-1");


    private String name;

    private OperationTaskResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
