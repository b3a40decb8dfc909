/*
 * Holds the status strings of file send tasks and a concurrent map from task id to status. The map
 * throws on a null id or a null status.
 */
package weaver.monitor.netty.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status of file send tasks, by task id.
 */
public class FileTaskStatusConstant {

    private FileTaskStatusConstant() {}

    public static final String CANCLLED = "cancelled";

    public static final String DONE = "done";

    public static final String SUCCESS = "success";

    public static final Map<String, String> FILE_SEND_STATUS_MAP = new ConcurrentHashMap<>();
}
