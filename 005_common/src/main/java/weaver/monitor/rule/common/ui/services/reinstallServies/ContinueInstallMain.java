/*
 * Resumes the most recent failed install task. installServices first cleans up server machines in
 * status 5. It then claims the task by renaming the current thread to "install_" plus the task id
 * and runs a normal or incremental install chosen by the task's install type. It records status 4
 * on success or 5 on failure, renaming the thread again to clear the claim. Whether cleanup
 * deletes physically is read once at class load from E10ServiceDelete.properties in the external
 * config directory.
 */
package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.ui.control.ServerControl;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

@Service
public class ContinueInstallMain {
    private CleanE10Services cleanE10Services = new CleanE10Services();
    private CleanAroundServices cleanAroundServices = new CleanAroundServices();
    /**
     * Looked up from the Spring context once, when the class is initialized, and shared by all
     * instances.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Set only by the static block below and passed to both cleanup services.
     */
    private static Boolean PHYSICALLY_DELETE = false;

    static {
        //获取加载的数据
        File proFile = new File(RuntimeUtil.getExtConfigFilePath(), "E10ServiceDelete.properties");
        // A missing file is created with enable=false so it can be edited later, and physical
        // deletion stays off. The second argument to store is written as a header comment line.
        if (!proFile.exists()) {
            Properties pro = new Properties();
            pro.setProperty("enable", "false");
            try {
                try (PrintStream out = new PrintStream(proFile)) {
                    pro.store(out, "utf-8");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            PHYSICALLY_DELETE = false;
        } else {
            Properties pro = new Properties();
            try {
                try (FileInputStream in = new FileInputStream(proFile)) {
                    pro.load(in);
                }
            } catch (IOException e) {
                // A read failure leaves the properties empty, so enable is null and deletion stays
                // off.
                e.printStackTrace();
            }
            String enable = pro.getProperty("enable");
            // Only the exact lowercase value "true" turns deletion on; "TRUE" or "yes" leave it
            // off.
            if ("true".equals(enable)) {
                PHYSICALLY_DELETE = true;
            } else {
                PHYSICALLY_DELETE = false;
            }
        }
    }

    public JsonResponse installServices() {
        // Cleanup runs first, even when no failed task is found below.
        CleanService();

        String currentTaskId = ServerInstallTaskManager.getInstance().getLastFailedTaskId();
        if (StringUtils.isBlank(currentTaskId)) {
            return new JsonResponse(false, "未查询到存在失败的安装任务记录");
        }
        // Checking the thread names and renaming the current thread happen under one lock, so two
        // requests for the same task cannot both pass the check; the running thread's name marks
        // the task as in progress.
        synchronized (ServerControl.class) {
            String newName = "install_" + currentTaskId;
            //获取当前线程的线程组
            ThreadGroup currentGroup =
                    Thread.currentThread().getThreadGroup();
            //返回该线程组中活动线程的估计数
            int noThreads = currentGroup.activeCount();
            //创建一个线程数组，大小为上述方法返回的估计数
            Thread[] lstThreads = new Thread[noThreads];
            //返回该线程组中的每一个活动线程
            noThreads = currentGroup.enumerate(lstThreads);
            // enumerate may return fewer threads than the estimate, so the loop uses its returned
            // count.
            for (int i = 0; i < noThreads; i++) {
                String threadName = lstThreads[i].getName();
                //假如存在已经运行中的安装任务，则不再执行操作
                if (newName.equals(threadName)) {
                    return new JsonResponse(false, "正在安装中，请不要重复点击");
                }
            }
            //修改线程名为在运行中的线程
            Thread.currentThread().setName(newName);
        }
        //执行自动安装
        JsonResponse jsonResponse = null;
        //判断安装类型
        String installTypeByTaskId = new InstallBaseService().getInstallTypeByTaskId(currentTaskId);
        // A "normal" task chooses the standalone or micro-service installer by isStandAlone,
        // calling autoInstall with both trailing arguments 0.
        if ("normal".equals(installTypeByTaskId)) {
            if (new InstallBaseService().isStandAlone(currentTaskId)) {
                jsonResponse = new InstallAloneService().autoInstall(currentTaskId, 0, 0);
            } else {
                jsonResponse = new InstallMicroService().autoInstall(currentTaskId, 0, 0);
            }
        } else if ("add".equals(installTypeByTaskId)) {
            //增量安装
            InstallMicroService installMicroService = new InstallMicroService();
            try {
                // A front-end-only increment records its own status and clears the thread marker,
                // then returns before the shared status block at the end.
                if (installMicroService.onlyFront()) {
                    boolean bool = installMicroService.incrementFrontOnly(currentTaskId);
                    ServerInstallTaskManager.getInstance().updateTask(currentTaskId, bool ? 4 : 5);
                    //清空标识
                    Thread.currentThread().setName(bool ? "ServerInstallTaskManager-4" : "ServerInstallTaskManager-5");
                    return new JsonResponse(bool, "");
                }
                // A standalone increment takes the secondev path when NacosService.onlySecondev
                // holds, otherwise the standalone installer.
                if (installMicroService.isAddStandAlone(currentTaskId)) {
                    //增量单机
                    if (NacosService.onlySecondev(currentTaskId)) {
                        jsonResponse = installMicroService.incrementInstallSecondev(currentTaskId);
                    } else {
                        jsonResponse = new InstallAloneService().incrementInstall(currentTaskId);
                    }
                } else {
                    //增量环境
                    jsonResponse = installMicroService.incrementInstall(currentTaskId);
                }
                // Response code 0 means success, mapped to task status 4; any other code maps to
                // 5.
                if (jsonResponse.getCode() == 0) {
                    ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 4);
                    //清空标识
                    Thread.currentThread().setName("ServerInstallTaskManager-4");
                } else {
                    ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
                    //清空标识
                    Thread.currentThread().setName("ServerInstallTaskManager-5");
                }
            } catch (InterruptedException e) {
                // Interruption marks the task failed and returns early, so the status block below
                // is not reached.
                ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
                //清空标识
                Thread.currentThread().setName("ServerInstallTaskManager-5");
                LogUtil.writeErrorLog("补充安装失败，原因：", e);
                return new JsonResponse(false, "补充安装失败");
            }
        }
        // Records the final status for both normal and incremental installs and releases the
        // thread-name marker.
        if (jsonResponse.getCode() == 0) {
            LogUtil.writeLog("安装完成，更新安装状态为4");
            ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 4);
            //清空标识
            Thread.currentThread().setName("ServerInstallTaskManager-4");
        } else {
            LogUtil.writeLog("安装完成，更新安装状态为5");
            ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
            //清空标识
            Thread.currentThread().setName("ServerInstallTaskManager-5");
        }
        return jsonResponse;
    }


    /**
     * Selects enabled, undeleted machines with status 5, passing the E10 and E10_MICRO ones to the
     * E10 cleaner and the around_server ones to the around-service cleaner. Each cleaner is called
     * only when its list is non-empty, and the method always returns true.
     */
    public Boolean CleanService() {
        String sql = "select * from server_machine where deleted=0 and enable=1 and status=5";
        List<Map<String, Object>> server_machineList = jdbcTemplate.queryForList(sql);

        List<Map<String, Object>> E10ServicesList = server_machineList.stream().filter(map -> map.get("server_type").equals("E10")
                || map.get("server_type").equals("E10_MICRO")).collect(Collectors.toList());
        if (!E10ServicesList.isEmpty()) {
            cleanE10Services.cleanE10Service(E10ServicesList, PHYSICALLY_DELETE);
        }


        List<Map<String, Object>> AroundServicesList = server_machineList.stream().filter(map -> map.get("server_type").equals("around_server")).collect(Collectors.toList());
        if (!AroundServicesList.isEmpty()) {
            cleanAroundServices.cleanAroundServices(AroundServicesList, PHYSICALLY_DELETE);
        }
        return true;
    }

}
