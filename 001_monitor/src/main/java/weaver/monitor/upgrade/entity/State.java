/*
 * Base class for the upgrade's step groups, giving every operation of the flow a method that
 * returns null. A subclass overrides only the operations it performs, so a caller can tell an
 * unhandled operation by its null answer. The failed and successed helpers build the JSON answers
 * through UpHelper. Each instance gets the TaskManager singleton and its own package utility.
 */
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

    /**
     * The shared TaskManager singleton, so every state works on the same tasks.
     */
    protected TaskManager taskManager = TaskManager.getInstance();
    /**
     * A new utility is created for each state instance.
     */
    protected UpPackageFileUtil packageUtil = new UpPackageFileUtil();

    protected JSONObject failed(String message) {
        return UpHelper.failed(message);
    }

    protected JSONObject successed(String message) {
        return UpHelper.successed(message);
    }

    /**
     * The default for this and every operation below: null means this state does not handle the
     * call. UpDockerStateHandler.run treats such a null answer as a failed step.
     */
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }

}
