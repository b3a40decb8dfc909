package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpPackageFileUtil;

/**
 * A step group of the non-container upgrade: each operation of the flow is a method; a state
 * answers the operations it does and null for the others.
 */
public abstract class State {

    protected TaskManager taskManager = TaskManager.getInstance();
    protected UpPackageFileUtil packageUtil = new UpPackageFileUtil();

    protected JSONObject failed(String message) {
        return UpHelper.failed(message);
    }

    protected JSONObject successed(String message) {
        return UpHelper.successed(message);
    }

    public abstract JSONObject createTask(HttpServletRequest request);

    public abstract JSONObject startUpgrade(HttpServletRequest request);

    public abstract JSONObject stopUpgrade(HttpServletRequest request);

    public abstract JSONObject uploadPackage(HttpServletRequest request);

    public abstract JSONObject weaverPackageUpNext(HttpServletRequest request);

    public abstract JSONObject verifyCheckCode(HttpServletRequest request);

    public abstract JSONObject getAllServers(HttpServletRequest request);

    public abstract JSONObject selectServers(HttpServletRequest request);

    public abstract JSONObject transferPackage(HttpServletRequest request);

    public abstract JSONObject checkDB(HttpServletRequest request);

    public abstract JSONObject stopServer(HttpServletRequest request);

    public abstract JSONObject customerVerifyDbBak(HttpServletRequest request);

    public abstract JSONObject unzipPackage(HttpServletRequest request);

    public abstract JSONObject bakFiles(HttpServletRequest request);

    public abstract JSONObject bakDB(HttpServletRequest request);

    public abstract JSONObject overwriteFile(HttpServletRequest request);

    public abstract JSONObject executeSql(HttpServletRequest request);

    public abstract JSONObject continueExecute(HttpServletRequest request);

    public abstract JSONObject restartServer(HttpServletRequest request);

    public abstract JSONObject lastWork(HttpServletRequest request);

    public abstract JSONObject upgradeSuccess(HttpServletRequest request);

}
