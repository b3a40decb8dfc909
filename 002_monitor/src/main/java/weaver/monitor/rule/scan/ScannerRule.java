/*
 * Finds new rule packages in the scan directory on a schedule and loads them through RuleRecorder.
 * init checks or creates the scan and scanned directories and builds the file filters, so it must
 * run before process. Each run picks the subdirectories that hold rule.properties and a jar, moves
 * one rule-base package to the front, and checks that its properties declare a version. In PROP
 * mode it then moves each directory into the scanned directory under a free name before loading
 * it. In DEV mode it loads prepared directories in place, and UIController.isLoadingRules is
 * raised while work is in progress.
 */
package weaver.monitor.rule.scan;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.controller.UIController;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleDependency;
import weaver.monitor.core.RuleEngine;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.env.EnvRuleLoader;
import weaver.monitor.env.MonitorProperties;
import weaver.monitor.exception.MonitorException;
import weaver.monitor.exception.MonitorScanException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.SimpleScheduleExecutable;

/**
 *
 * 规则扫描器.<br>
 * 扫描监控系统正式部署目录下所有子目录，对需要加载的规则包进行加载.<br>
 * <p>
 * 加载过程总结如下：<br>
 * 1、扫描器发现监控系统正式部署目录下存在新规则目录(新的规则在jar包里面)<br>
 * 2、先把这个新规则保存到已扫描目录下<br>
 * 3、启动加载程序进行部署<br>
 *
 */
@Component
public class ScannerRule implements SimpleScheduleExecutable {

    private Logger log = Logger.getLogger(ScannerRule.class);

    //规则目录名前缀(添加待更新的规则包时应遵循的命名规范)
    public static final String RULE_PREFIX = "rule-";
    public static final String PROPERTIES_SUFFIX = ".properties";

    private RuleRecorder ruleRecorder = RuleRecorder.getInstance();

    @Autowired
    private RuleEngine ruleEngine;

    /**
     * Set in init from scanPath and scannedPath; process and moveUpdateRule rely on them being
     * existing directories.
     */
    private File scannDir;
    private File scannedDir;
    private FileFilter rulePropFileFilter;
    private FileFilter ruleDirFilter;
    private FileFilter jarFileFilter;

    private String id = ScannerRule.class.getName();

    @Value("${core.scanRule.name}")
    private String name;

    @Value("${core.scanRule.timeout}")
    private long timeout;

    @Value("${core.scanRule.priority}")
    private String priority;

    @Value("${core.scanRule.ruleType}")
    private String ruleType;

    @Value("${core.scanRule.interval}")
    private long interval;

    @Value("${core.scanRule.delay}")
    private long delay;

    @Value("${core.scanRule.scanPath}")
    private String scanPath;

    @Value("${core.scanRule.scannedPath}")
    private String scannedPath;

    @Value("${core.scanRule.version}")
    private String version;

    @Value("${core.scanRule.valid}")
    private boolean valid;

    @PostConstruct
    private void init() {
        log.info("ScannerRule init start.");

        // A blank or missing scanPath throws, which makes bean initialisation fail; a directory
        // that does not exist is created instead.
        if (scanPath == null || scanPath.trim().length() == 0) {
            String msg = "scannPath is empty, please config core.scanRule.scanPath in core.properties.";
            log.error(msg);
            throw new MonitorScanException(msg);
        }
        scannDir = new File(scanPath);
        if (!scannDir.exists() || !scannDir.isDirectory()) {
            log.warn("scannPath is not an valid directory, scanPath: " + scanPath);

            log.info("auto create scannPath start, scanPath: " + scanPath);
            // mkdirs also creates missing parents; it returns false when the path already exists
            // as a plain file, so that case throws as well.
            boolean mkdirResult = scannDir.mkdirs();
            if (!mkdirResult) {
                String msg = "auto create scanPath fail, scanPath: " + scanPath;
                log.error(msg);
                throw new MonitorScanException(msg);
            }
            log.info("auto create scannPath end, scanPath: " + scanPath);
        }

        if (scannedPath == null || scannedPath.trim().length() == 0) {
            String msg = "scannedPath is empty, please config core.scanRule.scannedPath in core.properties.";
            log.error(msg);
            throw new MonitorScanException(msg);
        }
        scannedDir = new File(scannedPath);
        if (!scannedDir.exists() || !scannedDir.isDirectory()) {
            log.warn("scannedPath is not an valid directory, scannedPath: " + scannedPath);

            log.info("auto create scannedPath start, scannedPath: " + scannedPath);
            boolean mkdirResult = scannedDir.mkdirs();
            if (!mkdirResult) {
                String msg = "auto create scannedPath fail, scannedPath: " + scannedPath;
                log.error(msg);
                throw new MonitorScanException(msg);
            }
            log.info("auto create scannedPath end, scannedPath: " + scannedPath);
        }


        // Matches only a regular file named exactly rule.properties, case-sensitive.
        rulePropFileFilter = file -> {
            if (file.isFile() && "rule.properties".equals(file.getName())) {
                return true;
            }
            return false;
        };

        // Matches regular files whose name ends in lower-case .jar.
        jarFileFilter = file -> {
            if (file.isFile() && file.getName().endsWith(".jar")) {
                return true;
            }
            return false;
        };

        // A rule directory must directly contain rule.properties and at least one jar;
        // subdirectories are not searched, and a null from listFiles (I/O error) rejects the
        // directory.
        ruleDirFilter = file -> {
            if (file.isDirectory()) {
                File[] ruleProp = file.listFiles(rulePropFileFilter);
                if (ruleProp == null || ruleProp.length != 1) {
                    return false;
                }
                File[] jarFile = file.listFiles(jarFileFilter);
                if (jarFile == null || jarFile.length <= 0) {
                    return false;
                }
                return true;
            }
            return false;
        };

        log.info("ScannerRule init end.");
    }

    public String getName() {
        return name;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }


    /**
     * Read in process to choose between PROP and DEV handling; both singletons are fetched when
     * the class loads.
     */
    private static MonitorProperties monitorProperties = MonitorProperties.getInstance();
    private static EnvRuleLoader envRuleLoader = EnvRuleLoader.getInstance();

    @Override
    public void process() {
        try {
            // Only the immediate children of the scan directory are examined, each through
            // ruleDirFilter.
            File[] ruleDirs = scannDir.listFiles(ruleDirFilter);
            //开发环境下读取环境中准备好的规则目录

            if (monitorProperties.isDEV()) {
                // In DEV mode the scan result is discarded and the directories supplied by
                // EnvRuleLoader are used without passing through ruleDirFilter.
                ruleDirs = envRuleLoader.getRuleDirs();
            }

            //如果扫描到的多个改变基础规则和用户规则，将base规则至于待处理的首位，确保基础规则先于用户规则执行。
            for (int i = 0; i < ruleDirs.length; i++) {
                // Only the first rule-base directory found is swapped to index 0, e.g. [rule-a,
                // rule-base] becomes [rule-base, rule-a]; a second rule-base directory keeps its
                // place, and the order of the rest follows listFiles, which Java does not specify.
                if (ruleDirs[i].getName().startsWith("rule-base")) {
                    File tmp = ruleDirs[0];
                    ruleDirs[0] = ruleDirs[i];
                    ruleDirs[i] = tmp;
                    break;
                }
            }

            if (ruleDirs.length > 0) {
                // Raised only when there is something to load; the finally block lowers it however
                // the run ends.
                UIController.isLoadingRules = true;
            }

            for (File targetRuleDir : ruleDirs) {
                //停止加载开关触发(需要重启)
                if (!"1".equals(MonitorConfig.getProperty("envInvalid", "0"))) {
                    // Each directory has its own try, so a failed check or load is logged and the
                    // loop moves on to the next directory.
                    try {
                        // 检测是否满足规则目录的最小条件
                        checkRuleProperties(targetRuleDir);
                        String targetJarDir = null;
                        RuleClusterInfo clusterInfo = null;


                        // The package is moved before it is loaded, so the scan directory no
                        // longer holds it on the next run whether or not loading succeeds; load
                        // receives the new path under scannedDir.
                        if (monitorProperties.isPROP()) {
                            // 移动更新的规则包到已扫描目录下，并返回规则包主程序所在的目录路径
                            targetJarDir = moveUpdateRule(targetRuleDir);
                            log.info(new StringBuilder("moveUpdateRule success, from: ").append(targetRuleDir.getAbsolutePath()).append(", to: ").append(scannedDir.getAbsolutePath()).toString());
                            // 记录并加载
                            // 这里返回装载信息 getRuleCluster
                            clusterInfo = ruleRecorder.load(targetJarDir, this.scannedPath);
                        }


                        // The directory is loaded where it is and never moved. Both flags are
                        // tested separately; if neither is set, clusterInfo stays null and the
                        // failure warning is logged.
                        if (monitorProperties.isDEV()) {

                            // 记录并加载
                            // 这里返回装载信息 getRuleCluster
                            targetJarDir = targetRuleDir.getAbsolutePath();
                            clusterInfo = ruleRecorder.load(targetJarDir, this.scannedPath);
                        }


                        // A null result from load counts as a failed load and is only logged.
                        if (clusterInfo != null) {
                            log.info("load rule success, id: {}, version: {}", clusterInfo.getRuleCluster().getClusterId(), clusterInfo.getRuleCluster().getVersion());
                        } else {
                            log.warn("load rule fail! path: {}", targetJarDir);
                        }

                    } catch (IOException e) {
                        log.error("规则扫描IO异常", e);
                    } catch (ClassNotFoundException e) {
                        log.error("类加载异常", e);
                    } catch (InstantiationException e) {
                        log.error("类初始化实例异常，可能没有无参数的构造函数", e);
                    } catch (IllegalAccessException e) {
                        log.error("类初始化实例异常", e);
                    } catch (MonitorException e) {
                        log.error("规则扫描异常", e);
                    }


                } else {
                    log.info("envInvalid is 1, quit scan rule...");
                }
            }
            //改变基础规则和用户规则 加载结束标识
            UIController.isLoadingRules = false;
        } catch (Throwable e) {
            // Errors outside the per-directory handling end the whole run and are only logged.
            log.error("规则扫描异常", e);
        } finally {
            UIController.isLoadingRules = false;
        }
    }

    /**
     * 规则配置文件的正确性检测.<br>
     *
     * @throws MonitorScanException
     * @throws IOException
     */
    private void checkRuleProperties(File ruleDir) throws MonitorScanException, IOException {
        InputStream propInput = null;
        try {
            // A missing rule.properties surfaces as FileNotFoundException, an IOException, which
            // process logs as an IO error; the file is read as UTF-8.
            File propFile = new File(ruleDir, "rule.properties");
            propInput = new FileInputStream(propFile);
            Properties prop = new Properties();
            prop.load(new InputStreamReader(propInput, "UTF-8"));

            String clusterVersion = prop.getProperty("version");
            String ruleVersion = prop.getProperty("ruleVersion");


            // Rejects the directory only when both version and ruleVersion are blank, so either
            // one alone passes, e.g. ruleVersion=1.0 with no version.
            if ((clusterVersion == null || clusterVersion.trim().length() == 0) && (ruleVersion == null || ruleVersion.trim().length() == 0)) {
                throw new MonitorException("version 为空, filePath: " + propFile.getAbsolutePath());
            }

        } finally {
            // Closing the underlying stream in finally releases the file even when loading or the
            // version check throws.
            if (propInput != null) {
                propInput.close();
            }
        }
    }

    /**
     * Move the update rule to the scanned rule path.<br>
     *
     * @param ruleDir
     * @return
     * @throws IOException
     */
    private String moveUpdateRule(File ruleDir) throws IOException {
        //获取扫描已更新的规则目录名称
        String newFileName = getAvaliableFileName(scannedDir, ruleDir.getName(), true);
        // The directory keeps its name unless scannedDir already has an entry by that name, e.g. a
        // second rule-x arriving becomes rule-x(1).
        File scannedRuleDir = new File(scannedDir, newFileName);
        // moveDirectory fails with an IOException if the destination exists; the name check above
        // avoids that as of the moment it ran.
        FileUtils.moveDirectory(ruleDir, scannedRuleDir);
        return scannedRuleDir.getAbsolutePath();
    }

    /**
     * 获取可用的文件名称.<br>
     * 当文件被占用时，自动加上数字后缀.<br>
     *
     * @param fileName
     * @param isDir    文件是否目录
     * @return
     */
    public static String getAvaliableFileName(File targetDir, String fileName, boolean isDir) {
        // Starts the search at count 0, which tries the unchanged name first.
        return getAvaliableFileName(targetDir, fileName, isDir, 0);
    }

    /**
     * 获取可用的执行文件名称.<br>
     *
     * @param fileName
     * @param isDir    文件是否目录
     * @return
     */
    private static String getAvaliableFileName(File targetDir, String fileName, boolean isDir, int count) {
        String newFileName = null;
        // For a file the number goes before the last dot, so a.jar becomes a(1).jar and a name
        // without a dot gets it at the end; a directory always gets it at the end, so rule-x.v2
        // becomes rule-x.v2(1).
        if (count > 0) {
            if (isDir) {
                newFileName = fileName + "(" + count + ")";
            } else {
                int lastPoint = fileName.lastIndexOf(".");
                if (lastPoint >= 0) {
                    newFileName = fileName.substring(0, lastPoint) + "(" + count + ")" + fileName.substring(lastPoint);
                } else {
                    newFileName = fileName + "(" + count + ")";
                }
            }
        } else {
            newFileName = fileName;
        }

        File targetFile = new File(targetDir, newFileName);
        boolean exists = targetFile.exists();
        // Each taken name recurses with the next count applied to the original fileName, so
        // suffixes never stack: rule-x, rule-x(1), rule-x(2) are tried in turn, one stack frame
        // per taken name.
        if (exists) {
            count++;
            return getAvaliableFileName(targetDir, fileName, isDir, count);
        } else {
            return newFileName;
        }
    }

    @Override
    public long getInterval() {
        return interval;
    }

    @Override
    public Priority getPriority() {
        return Priority.toPriority(priority, Priority.DEFALUT_LEVEL);
    }

    public RuleType getRuleType() {
        return RuleType.toRuleType(ruleType, RuleType.CORE);
    }

    public String getId() {
        return this.id;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    public String getVersion() {
        return version;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    public List<RuleDependency> getRuleDependencies() {
        return null;
    }
}
