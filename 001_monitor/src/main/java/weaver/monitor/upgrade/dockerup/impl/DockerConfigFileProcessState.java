/*
 * Runs the configuration-file step of a Docker upgrade task. configFileProcess finds the UpTask
 * for the request's taskId and, only for the first batch at index 1, calls checkConfigFile while
 * sending progress over the task's WebSocket. checkConfigFile goes through each entry under
 * sqlExecuteRootPath/public/config and applies each directory with ConfigProcess.upgrade. When the
 * disableNacos setting is "1", it also copies the target nacos files (encrypted first, if enabled)
 * into the task's nacosFile/DEFAULT_GROUP and zips them. Entries that are handled move to
 * public/configed, while an entry whose upgrade status is not 1 stays where it is and makes the
 * whole result fail.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosSDK;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

/**
 * Uses taskManager, percent, failed and successed, which come from DockerState because this class
 * does not declare them.
 */
public class DockerConfigFileProcessState extends DockerState {
    private static final Logger logger = LogManager.getLogger(DockerConfigFileProcessState.class);
    /**
     * Fails when taskId is blank or matches no task. It returns checkConfigFile's result only when
     * that check fails, and returns a success otherwise.
     */
    @Override
    public JSONObject configFileProcess(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        String targetPage = Util.null2String((Object) request.getAttribute("targetPage"));
        // targetPage is static on UpTask, so setting it changes the page used by every later send.
        // A blank value keeps the previous page.
        if(!Util.isBlank(targetPage)){
            UpTask.targetPage = targetPage;
        }
        //先检查配置文件，失败直接返回结果
        String operationType = Util.null2String((Object)request.getAttribute("operationType"));
        // A blank operationType means a fresh run and resets the index to 1. Any other value keeps
        // the stored index; with a stored index of 3, for example, the check below is skipped.
        int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
        upTask.setCurrentIndex(index);
        // total is used only as the progress denominator in the messages.
        int total = upTask.getRunningSelectServerIds().size();
        // The check runs once per upgrade, for batch 1 at index 1. Every other batch or index
        // succeeds right away.
        if (upTask.getCurrentBatch() == 1 && index == 1) {
            WebSocketUtil webSocket = upTask.webSocket;
            WSMsgBody wsMsgBody = new WSMsgBody();
            webSocket.send(wsMsgBody.change("配置文件处理","检查配置文件...", percent, index, total), UpTask.targetPage, 20);
            JSONObject configRes = checkConfigFile(request);
            // The failed result goes back unchanged so the caller sees checkConfigFile's message.
            if(configRes.getIntValue("status") != 1){
                return configRes;
            }
            webSocket.send(wsMsgBody.change("配置文件处理成功","配置文件处理成功", percent, index, total), UpTask.targetPage, 20);
        }
        return successed("配置文件处理完成");
    }

    /**
     * 检查配置文件并配置
     */
    public JSONObject checkConfigFile(HttpServletRequest request){
        // Expects taskId to map to an existing task, which configFileProcess has already checked.
        String taskId = (String)request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        WebSocketUtil webSocket = upTask.webSocket;
        // These values build up across entries, and each failure overwrites errorMsg. If entry A
        // fails, B succeeds and C fails, the result fails with C's message.
        boolean allsuccess = true;
        String errorMsg = "";
        // Entries are read from config and moved to configed once handled, so a rerun only sees
        // entries that were not handled.
        String waitConfigFilePath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "config" + File.separator;
        String configedFilePath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed" + File.separator;
        File configF = new File(waitConfigFilePath);
        // A missing path, or a plain file at this path, counts as nothing to do and returns
        // success.
        if(configF.exists() && configF.isDirectory()){
            File[] files = configF.listFiles();
            // ArrayUtil.isEmpty also treats a null listing as empty, so an unreadable directory
            // returns success too.
            if(ArrayUtil.isEmpty(files)){
                return successed("未发现新增的配置文件，检查配置文件结束");
            }
            WSMsgBody wsMsgBody = new WSMsgBody();
            if(ArrayUtil.isEmpty(files)){
                webSocket.send(wsMsgBody.change("自动配置", "文件" + waitConfigFilePath + "下不存在待处理配置，不做处理", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                return successed("配置文件处理成功");
            }
            new HashMap<>();
            // The order of listFiles is unspecified. Each entry has its own try/catch, so an
            // exception on one entry does not stop the rest.
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String configPath = f.getAbsolutePath();
                try {
                    // A plain file is never applied; it is only moved to configed.
                    if(!f.isDirectory()){
                        webSocket.send(wsMsgBody.change("自动配置","配置文件" + f.getAbsolutePath() + "不是配置文件目录，不做处理", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                        UpFileUtil.moveFileToDirectory(f,new File(configedFilePath),true);
                    }else{
                        webSocket.send(wsMsgBody.change("自动配置","开始处理配置文件" + f.getAbsolutePath(), percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                        ConfigProcess configProcess = ConfigProcess.getInstance();
                        // A status of 1 means the directory was applied. Any other status goes to
                        // the failure branch and leaves the directory in config.
                        JSONObject configRes = configProcess.upgrade(configPath);
                        if(configRes.getIntValue("status") == 1){
                            // A missing setting becomes "", so only an exact "1" turns on the
                            // nacos copy and zip.
                            String DISABLE_NACOS = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableNacos"),"");
                            if("1".equals(DISABLE_NACOS)){
                                // Creates the staging directory that the copies and the zip
                                // command work in.
                                FileUtil.mkdir(upTask.getConfigFilePath() + File.separator + "nacosFile");
                                // In standalone mode nacosFile holds version subdirectories, each
                                // with its own target. Otherwise one nacosFile/target is copied
                                // directly.
                                if(NacosService.isStandAlone()){
                                    //单机：遍历nacosFile目录下的每个版本目录里的target文件
                                    File f2 = new File(f.getAbsolutePath() + File.separator + "nacosFile");
                                    File[] listFiles = f2.listFiles();
                                    if(ArrayUtil.isEmpty(listFiles)){
                                        // With no version directories there is nothing to copy, so
                                        // the item is moved to configed right away.
                                        UpFileUtil.moveDirectoryToDirectory(f, new File(configedFilePath), true);
                                        webSocket.send(wsMsgBody.change("自动配置","配置文件" + f.getAbsolutePath() + "处理完成", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                                        continue;
                                    }
                                    //nacos配置加密
                                    //判断是否加密 如果加密 给properties文件内容进行加密
                                    String enableConfigEncryption = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "configEncryptionEnabled"),"");
                                    if("1".equals(enableConfigEncryption)){
                                        // loopFiles recurses. It picks files ending in
                                        // "properties" whose path contains "target" anywhere, such
                                        // as nacosFile/v1/target/app.properties.
                                        List<File> fileList = FileUtil.loopFiles(f.getAbsolutePath() + File.separator + "nacosFile",aFile->{
                                            return aFile.getAbsolutePath().contains("target") && aFile.getName().endsWith("properties");
                                        });
                                        for (File subFile : fileList) {
                                            String content = FileUtil.readUtf8String(subFile);
                                            String name = subFile.getName();
                                            // The files are encrypted in place before the copy
                                            // below, so DEFAULT_GROUP receives the encrypted
                                            // content.
                                            String encryptContent = NacosSDK.getEncryptContent(name,content, ServerInstallConfigManager.getInstance().getConfigSecretkey(), true);
                                            FileUtil.writeUtf8String(encryptContent,subFile);
                                        }
                                    }
                                    for (File listFile : listFiles) {
                                        String path = listFile.getAbsolutePath();
                                        // Versions without a target are skipped. Because of the
                                        // overwrite flag, a same-named file from a later version
                                        // replaces the earlier one, in listing order.
                                        if (new File(path + File.separator + "target").exists()) {
                                            FileUtil.copyContent(new File(path + File.separator + "target"), new File(upTask.getConfigFilePath() + File.separator + "nacosFile" + File.separator + "DEFAULT_GROUP"), true);
                                        }
                                    }
                                }else{
                                    FileUtil.copyContent(new File(f.getAbsolutePath() + File.separator + "nacosFile" + File.separator + "target"),new File(upTask.getConfigFilePath() + File.separator + "nacosFile" + File.separator + "DEFAULT_GROUP"),true);
                                }
                                // The name is stamped to the minute (yyyyMMddHHmm), so two runs in
                                // the same minute share a name.
                                String zipName = "nacos-" + DateUtil.format(new Date(),"yyyyMMddHHmm") + ".zip";
                                String zipCmd = StrUtil.format("zip -r {} DEFAULT_GROUP",zipName);
                                // Runs inside nacosFile so the archive stores paths relative to
                                // DEFAULT_GROUP. This needs a zip command on the host.
                                CommandUtil.execSystemCommand(zipCmd,upTask.getConfigFilePath() + File.separator + "nacosFile");
                            }
                            //配置文件处理完成后，把配置文件目录转移到configed目录
                            UpFileUtil.moveDirectoryToDirectory(f, new File(configedFilePath), true);
                            webSocket.send(wsMsgBody.change("自动配置","配置文件" + f.getAbsolutePath() + "处理完成", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                        }else{
                            allsuccess = false;
                            // Uses the message from ConfigProcess, falling back to a generic text
                            // when it is null or empty.
                            errorMsg = StrUtil.emptyToDefault((String)configRes.get("message"), "配置文件" + f.getAbsolutePath() + "配置失败");
                            webSocket.send(wsMsgBody.change("自动配置",errorMsg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // The exception is logged and counted as a failure for this entry, and the
                    // loop goes on to the next entry.
                    logger.error("升级时配置处理失败：",e);
                    // errorMsg takes the message of this item.
                    allsuccess = false;
                    errorMsg = "处理配置文件" + f.getAbsolutePath() + "出现异常";
                    webSocket.send(wsMsgBody.change("自动配置","处理配置文件" + f.getAbsolutePath() + "出现异常", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                }
            }
            // Succeeds only if no entry failed or threw an exception.
            if(allsuccess){
                return successed("配置文件处理成功");
            }else{
                return failed(errorMsg);
            }
        }else{
            return successed("未发现新增的配置文件，检查配置文件结束");
        }
    }
    /**
     * Resumes through configFileProcess. With a non-blank operationType the stored index is kept,
     * so a resume past index 1 skips the check.
     */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return configFileProcess(request);
    }


}
