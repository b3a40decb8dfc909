package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpStatusEnum;

/**
 * An upgrade task held by TaskManager: the packages to upgrade with, the servers chosen and their
 * batches, the step it is at and its progress, and the websocket on which it reports.
 */
@Getter
@Setter
public class UpTask {

    /**
     * The page (websocket user) the upgrade's messages go to; one upgrade page at a time.
     */
    public static String targetPage = "emonitorUpgrade";

    /** the task's progress messages: pushed to targetPage and kept */
    public final WebSocketUtil webSocket = new WebSocketUtil();

    private final String taskId;
    private final String createTime;
    private volatile UpStatusEnum status = UpStatusEnum.CREATED;
    /** "1" when the upgrade restarts the monitor itself */
    private String upgradeMonitorRestart = "0";
    private String autoUpdateImageMode;
    private volatile float percent;
    private volatile int currentIndex;
    private volatile int total;
    /** the number of the batch being upgraded, from 1 */
    private volatile Integer currentBatch = 0;
    private String configFilePath;
    private final CopyOnWriteArrayList<UpPackageFile> upgradePackages = new CopyOnWriteArrayList<>();
    private boolean notNeedVerifyCheck;
    private UpPolicyEnum upPolicy = UpPolicyEnum.BATCH;
    /** the chosen servers by id */
    private final LinkedHashMap<String, SelectServerVO> selectedServers = new LinkedHashMap<>();
    /** the chosen servers in their batches, by batch name */
    private LinkedHashMap<String, LinkedHashSet<SelectServerVO>> batches = new LinkedHashMap<>();
    /** the ids of the servers of the batch being upgraded */
    private List<String> runningSelectServerIds = new ArrayList<>();
    /** each server's upgrade, by server id */
    private final Map<String, UpProcess> upProcessMap = new ConcurrentHashMap<>();
    /** the step the upgrade failed at, to continue from */
    private volatile String failedStep;
    private volatile boolean running;
    private volatile boolean stopRequested;
    /** what a failed upgrade hook left for the retry */
    private JSONObject hookFailureContext;
    /** the task's log file */
    private String logPath;

    public UpTask(String taskId, String createTime) {
        this.taskId = taskId;
        this.createTime = createTime;
    }

    public List<String> getSelectedServerIdsList() {
        return new ArrayList<>(selectedServers.keySet());
    }

    public void clearHookFailureContext() {
        this.hookFailureContext = null;
    }
}
