package weaver.monitor.rule.toolupgrade.upgradeflow;

import weaver.monitor.log.Logger;

/**
 * Helpers of the tool upgrade flow.
 */
public class Util {

    /**
     * The log of the tool upgrade flow and of the file monitor that checks the upgraded files.
     */
    public static class ToolUpgradeLogger {

        private static final Logger log = Logger.getLogger("toolUpgrade");

        public static void info(String msg) {
            log.info("{}", msg);
        }
    }
}
