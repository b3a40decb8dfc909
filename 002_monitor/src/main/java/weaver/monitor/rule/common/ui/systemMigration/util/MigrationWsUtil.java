package weaver.monitor.rule.common.ui.systemMigration.util;

import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.websocket.SendWsProcessor;

/**
 * Sends the progress of a system migration to the browser page targetId.
 */
public class MigrationWsUtil {

    private final String targetId;

    public MigrationWsUtil(String targetId) {
        this.targetId = targetId;
    }

    /**
     * @param status 0 for a step that went well, 1 for one that failed
     */
    public void sendWsMessage(String message, int status) {
        SystemMigrationLogger.info(message);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msg", message);
        data.put("status", status);
        SendWsProcessor.getInstance().sendWebsocket(targetId, data);
    }
}
