/*
 * Lombok bean for one SQL file of a task, with a hand-written builder that fills its fields one at
 * a time.
 */
package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A SQL file of an upgrade task and whether it was marked (signed=1) (UP_SqlFileMatch).
 */
@Data
public class SqlFileMatch {
    private String sqlfileId;
    private String taskId;
    private String sqlfileName;
    private String dbname;
    /**
     * Starts at 0, the unmarked state, as an int default.
     */
    private int signed;

    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Each builder wraps one instance and build returns that same object, so setters called after
     * build change the object already returned.
     */
    public static class Builder {
        private final SqlFileMatch m = new SqlFileMatch();

        public Builder sqlfileId(String sqlfileId) {
            m.sqlfileId = sqlfileId;
            return this;
        }

        public Builder taskId(String taskId) {
            m.taskId = taskId;
            return this;
        }

        /**
         * Sets the sqlfileName field; the method name differs from the field only in case.
         */
        public Builder sqlfilename(String sqlfilename) {
            m.sqlfileName = sqlfilename;
            return this;
        }

        public Builder dbname(String dbname) {
            m.dbname = dbname;
            return this;
        }

        public Builder signed(int signed) {
            m.signed = signed;
            return this;
        }

        public SqlFileMatch build() {
            return m;
        }
    }
}
