package weaver.monitor.rule.common.ui.services;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;

/**
 * The install of the application's micro services over several machines.
 */
public class InstallMicroService extends InstallBaseService {

    public JsonResponse autoInstall(String taskId, int start, int end) {
        return installTask(taskId, null);
    }

    /**
     * Whether the added services are the front end only (install setting only_front is 1).
     */
    public boolean onlyFront() throws InterruptedException {
        return "1".equals(InstallConfigUtil.getConfig("only_front"));
    }

    /**
     * Installs the task's front-end services (e10-front).
     */
    public boolean incrementFrontOnly(String taskId) throws InterruptedException {
        return installTask(taskId, "front").getCode() == 0;
    }

    /**
     * Whether the task adds services to an application that runs on one machine.
     */
    public boolean isAddStandAlone(String taskId) throws InterruptedException {
        return isStandAlone(taskId);
    }

    /**
     * Installs the task's second-development services (weaver-secondev-service).
     */
    public JsonResponse incrementInstallSecondev(String taskId) throws InterruptedException {
        return installTask(taskId, "secondev");
    }

    public JsonResponse incrementInstall(String taskId) throws InterruptedException {
        return installTask(taskId, null);
    }
}
