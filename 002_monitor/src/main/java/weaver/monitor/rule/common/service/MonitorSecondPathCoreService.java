/*
 * Applies a configured second-level URL path to the monitor web app. It stores the path, writes
 * the path into a copy of the page template, and swaps that copy in as app/index.html. A
 * monitorSecondStatus switch in manualEnv.properties gates the run after an upgrade and is set to
 * 1 after a successful swap. File moves run as shell mv commands, and each one is checked by
 * testing whether the expected file exists afterwards.
 */
package weaver.monitor.rule.common.service;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorSecondPathEntity;
import weaver.monitor.rule.common.mapper.MonitorSecondPathMapper;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

public class MonitorSecondPathCoreService {
    /**
     * Monitor root with a trailing separator; every app, build and template path below is built by
     * appending to it.
     */
    private static String prefix = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator;
    private static final Logger logger = Logger.getLogger(MonitorSecondPathCoreService.class);
    private MonitorSecondPathMapper secondPathMapper = new MonitorSecondPathMapper();

    /**
     * 升级之后自动执行，更新二级路径信息入库逻辑
     * 1.查询二级路径开关状态，关闭时不处理
     * 2.获取可用的二级路径信息
     * 3.如果有可用的二级路径信息，则入库并替换index.html，成功后把开关置为1
     */
    public void initHistoryMonitorSecondPathByUpgrade(){
        try{
            logger.info("运维平台自动更新结束后调用一次二级路径更新逻辑开始-----");
            String monitorSecondStatus = querySecondPathStatus();
            // Only an explicit 0 stops the run. A null value, returned when the properties cannot
            // be read or lack the key, lets it go on; a missing file yields 0, so that stops too.
            if (null != monitorSecondStatus && monitorSecondStatus.equals("0")){
                logger.info("二级路径开关显示是关闭状态，不进行二级路径更新monitorSecondStatus:"+monitorSecondStatus);
                return;
            }
            JSONObject jsonObject = this.secondPathMapper.acquireEnableSecondPath();
            if (null == jsonObject){
                logger.info("更新二级路径信息失败jsonObject获取数据异常，检查secondPathMapper.acquireEnableSecondPath()方法");
                return;
            }
            String secondPath = jsonObject.getString("secondPath");
            // A path of one character or fewer, such as "/", counts as nothing to apply.
            if (null == secondPath || secondPath.length() <=1){
                logger.info("没有需要更新的二级路径信息，不做处理");
                return;
            }
            logger.info("开始更新二级路径信息secondPath:"+secondPath);
            boolean flag = this.handlerSecondPath(secondPath);
            // The switch is set to 1 only after both the insert and the file swap succeed; any
            // failure leaves it unchanged.
            if (flag){
                // 更新manualEnv.properties中的配置信息 monitorSecondStatus=1
                this.modifyManuaEnv("1");
            }
        } catch (Exception e){
            e.printStackTrace();
            logger.info("升级运维平台自身自启动调用二级路径更新逻辑抛出异常:"+e.toString());
        }

    }

    /**
     * 处理二级路径信息
     * 1.二级路径数据入库
     * 2.用template.html生成并替换index.html
     */
    public boolean handlerSecondPath(String secnodPath){
        if (null == secnodPath || secnodPath.length() < 1){
            logger.info("页面传入的二级路径不正确:"+secnodPath);
            return false;
        }
        //去掉开头的/再入库
        if (secnodPath.startsWith("/")){
            // Only one leading slash is dropped: "/ops" is stored and written as "ops", while
            // "//ops" becomes "/ops".
            secnodPath = secnodPath.substring(1);
        }

        // 1.二级路径数据入库
        MonitorSecondPathEntity entity = new MonitorSecondPathEntity();
        entity.setSecondPath(secnodPath);
        boolean insertFlag = this.secondPathMapper.insertData(entity);
        // A failed insert returns before any file is touched, so index.html stays as it was.
        if (!insertFlag){
            logger.info("处理二级路径入库结果:"+insertFlag);
            return false;
        }
        logger.info("二级路径保存成功,开始替换index.html");
        // 2.替换index.html
        boolean falg = this.modifyIndexFile(secnodPath);
        logger.info("替换二级路径结果:"+falg);
        return falg;
    }

    private static String configFilePath = RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties";
    /**
     * 判断二级路径开关状态
     */
    public String querySecondPathStatus(){
        // There are three outcomes: 0 for a missing file, the stored value (null if the key is
        // absent) when the file loads, and null when loading throws.
        File manualEnvFile = new File(configFilePath);
        if (!manualEnvFile.exists()){
            //文件不存在表示没打开过二级路径
            return "0";
        }
        try{
            Properties properties = PropUtil.getProperties(manualEnvFile);
            String value  = properties.getProperty("monitorSecondStatus");
            return value;
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;

    }

    /**
     * 更新二级路径开关信息
     */
    public static boolean modifyManuaEnv(String type) {
        File manualEnvFile = new File(configFilePath);
        // 判断文件是否存在
        if (!manualEnvFile.exists() && !manualEnvFile.isFile()) {
            try {
                manualEnvFile.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        Properties properties;
        FileOutputStream fos = null;
        try {
            // The existing entries are loaded first, so store rewrites the whole file with every
            // other key kept and only monitorSecondStatus replaced; a load or write error returns
            // false.
            properties = PropUtil.getProperties(manualEnvFile);
            // 设置该键值对
            properties.setProperty("monitorSecondStatus", type);
            fos = new FileOutputStream(manualEnvFile);
            properties.store(fos, "Update key");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    //标准的template.html文件
    private static String sourceTemplatePath = prefix+"app"+File.separator+"build"+File.separator+"emonitor"+ File.separator+"template.html";

    /**
     * The order matters. First the template copy is edited in app/monitorSecondPath. Next the live
     * app/index.html is moved to a timestamped backup under build/emonitor. Last the edited copy
     * is moved into app. True is returned only when the text replacement succeeds and both mv
     * commands leave the files where expected.
     */
    public boolean modifyIndexFile(String secondPath){
        File sourceTemplateFile =new File(sourceTemplatePath);
        if (!sourceTemplateFile.exists()){
            logger.info("二级路径标准配置文件不存在:"+sourceTemplatePath);
            return false;
        }
        // Staging directory where the template copy is edited before it replaces the live page.
        File copyDir = new File(prefix+"app"+File.separator+"monitorSecondPath");

        if (!copyDir.exists()){
            copyDir.mkdirs();
        }
        if (!copyDir.isDirectory()){
            copyDir.mkdirs();
        }
        logger.info("第一步开始把标准文件拷贝过来:"+sourceTemplateFile);
        File targetIndexFile = new File(copyDir.getAbsoluteFile()+File.separator+"index.html");
        try{
            FileUtil.copyFileUsingFileChannels(sourceTemplatePath,targetIndexFile.getAbsolutePath());
        } catch (Exception e){
            logger.info("拷贝template.html文件到"+copyDir.getAbsolutePath()+"路径下失败");
            e.printStackTrace();
            return false;
        }
        logger.info("第二步,修改app/monitorSecondPath/路径下的template.html，把固定路径信息替换成页面输入的");
        if (targetIndexFile.exists() && targetIndexFile.isFile()){
            // The path is HTML-escaped before it replaces every yth in the copy, e.g. a&b is
            // written as a&amp;b; the empty prefix means the text is matched as it stands.
            boolean flagReplace = this.replaceFileStr(targetIndexFile.getAbsolutePath(),"yth",StringEscapeUtils.escapeHtml4(secondPath),"");
            logger.info("将index.html中的yth更换为"+secondPath+"是否成功:"+flagReplace);
            if (!flagReplace){
                return false;
            }
            logger.info("第三步，把app/emonitor/路径下的index.html 重命名为 20231203_index.html");
            String dataStr = DateUtils.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
            String sourceIndexHtml = prefix+"app"+File.separator+"index.html";
            // The backup name joins a yyyyMMddHHmmss timestamp with _index.html_bak under
            // build/emonitor, so backups made in different seconds do not overwrite each other.
            String mvCommond = "mv "+sourceIndexHtml+"  "+prefix+"app"+File.separator+"build"+File.separator+"emonitor"+File.separator+dataStr+"_index.html_bak";
            logger.info("执行shell命令:"+mvCommond);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(mvCommond,0l,null,null);
            // The shell result is not read. Success is judged by app/index.html no longer
            // existing, and a failure here returns before the staged copy is moved.
            if (new File(sourceIndexHtml).exists()){
                logger.info("备份index.html失败:"+mvCommond);
                return false;
            }

            logger.info("第四步，把app/monitorSecondPath/index.html拷贝到app/build/emonitor/下");
            // Moving the file into the app directory keeps the name index.html, so the staged copy
            // becomes the live page; its presence afterwards is the success test.
            String commond2 = "mv "+targetIndexFile.getAbsolutePath()+" "+prefix+"app"+File.separator;
            logger.info("执行shell命令commond2:"+commond2);
            UtilShell.getInstance();
            UtilShell.doLinuxShellByJava(commond2,0l,null,null);
            if (!new File(sourceIndexHtml).exists()){
                logger.info("移动index.html失败:"+commond2);
                return false;
            }

        } else {
            logger.info("获取不到拷贝过来的index.html");
            return false;
        }
        return true;
    }

    /**
     * 替换文件固定字符
     */
    public static boolean replaceFileStr(String filePath,String sourceStr,String targetStr,String prefix){
        // The prefix is joined to both strings, so with a prefix of / only /yth is replaced, not a
        // bare yth.
        sourceStr = prefix+sourceStr;
        targetStr = prefix+targetStr;
        try {
            FileReader fis = new FileReader(filePath);

            char[] data = new char[1024];
            int rn = 0;

            StringBuilder sb = new StringBuilder();

            // The whole file is read in 1024-char chunks with the platform default charset and
            // then written back in place; read returns -1 at the end, which ends the loop.
            while ((rn = fis.read(data)) > 0) {
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }

            fis.close();

            String str = sb.toString();

            // String.replace swaps every literal occurrence and uses no regular expression; with
            // no match the file is rewritten unchanged and true is still returned.
            str = str.replace(sourceStr, targetStr);

            FileWriter out = new FileWriter(filePath);

            out.write(str.toCharArray());

            out.close();
        } catch (Exception e){
            e.printStackTrace();
            // Any read or write error returns false, which modifyIndexFile treats as failure
            // before any file is moved.
            return false;
        }
        return true;
    }

}
