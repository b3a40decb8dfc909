package weaver.monitor.rule.common.ui.services;

import weaver.monitor.controller.JsonResponse;

/**
 * The install of the application on one machine.
 */
public class InstallAloneService extends InstallBaseService {

    /**
     * Installs the task's services that are not installed yet.
     */
    public JsonResponse autoInstall(String taskId, int start, int end) {
        return installTask(taskId, null);
    }

    /**
     * Installs the services added to the installed application by the task.
     */
    public JsonResponse incrementInstall(String taskId) throws InterruptedException {
        return installTask(taskId, null);
    }
}
