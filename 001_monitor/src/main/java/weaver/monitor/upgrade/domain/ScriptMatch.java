package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A script matched to the SQL file it belongs to, with the rule that matched it (UP_ScriptMatch).
 */
@Data
public class ScriptMatch {
    private String sqlfileId;
    private String scriptId;
    private String ruleDesc;

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private final ScriptMatch m = new ScriptMatch();

        public Builder upSqlFileBeanId(String sqlfileId) {
            m.sqlfileId = sqlfileId;
            return this;
        }

        public Builder upSqlBeanId(String scriptId) {
            m.scriptId = scriptId;
            return this;
        }

        public Builder ruleDesc(String ruleDesc) {
            m.ruleDesc = ruleDesc;
            return this;
        }

        public ScriptMatch build() {
            return m;
        }
    }
}
