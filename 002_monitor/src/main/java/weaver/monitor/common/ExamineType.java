/*
 * Maps an exact constant-name string to an inspection target, or to a fallback.
 */
package weaver.monitor.common;

/**
 * 巡检类型
 *
 */
public enum ExamineType {
    应用服务,
    数据库,
    服务器;

    /**
     * A null or unmatched string returns the default; matching is exact and case sensitive.
     */
    public static ExamineType toExamineType(String examineType, ExamineType defaultExamineType) {
        if (examineType != null) {
            for (ExamineType r : values()) {
                if (r.toString().equals(examineType)) {
                    return r;
                }
            }
        }
        return defaultExamineType;
    }
    
    public static ExamineType toExamineType(String examineType) {
    	return toExamineType(examineType, null);
    }
}
