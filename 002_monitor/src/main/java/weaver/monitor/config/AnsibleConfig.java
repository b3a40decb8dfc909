/*
 * Prepares the monitor's working directory when the Spring context starts. It sets the root path
 * that every method here builds on, installs Ansible on Linux unless turned off, and then unpacks
 * the wes, tools and images packages found next to that root. The three unpack methods share one
 * pattern. Each takes the first matching file in the root's parent directory and skips the work
 * when the destination already holds enough entries and either wes.properties records "1" under
 * the package file name or a package/step directory exists. Otherwise it extracts the package and
 * records "1" or "5" depending on whether the destination ended up with enough entries. The static
 * methods depend on init having assigned E_MONITOR_ROOT_PATH first.
 */
package weaver.monitor.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilFile;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

@Configuration
public class AnsibleConfig {

	private final static Logger logger = Logger.getLogger(AnsibleConfig.class);
	
	/**
	 * Root working directory, derived from the web app root in init. Every path built in this
	 * class starts from it, so the static methods and the upload resolver read whatever value init
	 * has assigned at the moment they run.
	 */
	public static String E_MONITOR_ROOT_PATH;

	/**
	 * Assigned only in the Linux Ansible branch of init: the ansible folder under the root, and
	 * its ansible_install subfolder where the install zip is unpacked and the install script is
	 * run.
	 */
	private static String ANSIBLE_INSTALL_PATH;
	private static String ANSIBLE_EXE_INSTALL_PATH;

	private static String E_MONITOR_ECOLOGY_PATH = "ecology";

	
	/**
	 * Upload resolver that stages uploads in the root directory and caps them at 20485760 bytes.
	 * It reads E_MONITOR_ROOT_PATH when this method runs, and an IOException on that directory is
	 * rethrown unchecked.
	 */
	@Bean
	public CommonsMultipartResolver multipartResolver(){
		CommonsMultipartResolver r = new CommonsMultipartResolver();
		try {
			r.setUploadTempDir(new FileSystemResource(E_MONITOR_ROOT_PATH));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		r.setMaxUploadSize(20485760L);
		return r;
	}
	
	

	/**
	 * Runs once after this configuration bean is built. Every step sits in one try block, so an
	 * exception anywhere, for example in the Ansible install, is logged and all later steps are
	 * skipped, including package extraction and the totalTime write.
	 */
	@PostConstruct
	public void init(){

		try {
			E_MONITOR_ROOT_PATH = UtilFile.subDirPath(RuntimeUtil.getWebAppRootPath());

            CommonsMultipartResolver r = new CommonsMultipartResolver();
            r.setUploadTempDir(new FileSystemResource(E_MONITOR_ROOT_PATH));


			//是否安装ansible，app.properties中withAnsible=0时不安装
            String appProperties = E_MONITOR_ROOT_PATH + File.separator + "app.properties";
            Properties properties = PropUtil.getProperties(new File(appProperties));
            // Installation is skipped only when withAnsible is exactly "0". A missing key or a
            // value such as "false" still leads to installation.
            boolean withAnsible = !StringUtils.equals("0", properties.getProperty("withAnsible"));


            if(SystemUtils.IS_OS_LINUX && withAnsible) {//Ansible环境初始化

                ANSIBLE_INSTALL_PATH = String.format("%s%sansible", E_MONITOR_ROOT_PATH, File.separator);
                String ansibleFile = String.format("%s%sansible_install.zip", ANSIBLE_INSTALL_PATH, File.separator);
                File ansibleInstallFile = new File(ansibleFile);
                ANSIBLE_EXE_INSTALL_PATH = String.format("%s%sansible_install", ANSIBLE_INSTALL_PATH, File.separator);
                File destDir = new File(ANSIBLE_EXE_INSTALL_PATH);
                // mkdirs creates the ansible and ansible_install levels together when neither
                // exists, so the zip has a directory to unpack into.
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                //Ansible 安装
                ZipUtils.unpack(ansibleInstallFile, destDir);
                List<String> cmdParam = new ArrayList<>();
                // UtilFile.power is applied to the unpacked folder before the script runs. The
                // script is given by bare name, together with the install folder as an argument.
                UtilFile.power(destDir);
                cmdParam.add("sh");
                cmdParam.add("ansible_install.sh");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(ANSIBLE_EXE_INSTALL_PATH), System.lineSeparator(), 30000L, "ansibleInstall");
                //拷贝ansible配置文件
                new File("/etc/ansible").mkdir();
                String ansibleCfgJsonPath = "/etc/ansible/ansible.cfg.json";
                String ansibleCfgPath = RuntimeUtil.getAnsibleConfPath()+"/ansible.cfg.json";
                UtilFile.copyFileUsingFileChannels(ansibleCfgPath, ansibleCfgJsonPath);
                String ansibleCfgDefaultPath = "/etc/ansible/ansible.cfg.default";
                String emonitorCfgDefaultPath = RuntimeUtil.getAnsibleConfPath()+"/ansible.cfg.default";
                UtilFile.copyFile(emonitorCfgDefaultPath, ansibleCfgDefaultPath);
                //拷贝ansible.cfg
                String ansibleCfg = "/etc/ansible/ansible.cfg";
                UtilFile.copyFileUsingFileChannels(ansibleCfgPath, ansibleCfg);
            }

            long start = System.currentTimeMillis();
            // wesInit runs first, and toolsInit then extracts into and checks under the ecology
            // directory that the wes package produces. Images go under package.
            wesInit(false);
            toolsInit();
            imagesInit();
            // The total is in whole seconds, so 2500 ms of work records 2 and anything under 1000
            // ms records 0.
            long totalTime = (System.currentTimeMillis() - start) / 1000;
            //写入配置文件
            String configPath = E_MONITOR_ROOT_PATH +File.separator+"package"+File.separator + "config" + File.separator + "wes.properties";

            // Stored under the key totalTime in package/config/wes.properties, the same file in
            // which the unpack methods keep their per-package status.
            PropUtil.putSafeProperties(configPath, "totalTime", String.valueOf(totalTime));
            logger.info("【packageInit】 解压安装包总耗时：" + totalTime + "秒");
		} catch (Exception e) {
			logger.error("ansible环境初始化失败！",e);
		}
	}

	/**
	 * Makes ecology/userCenter/startup.sh executable through a single chmod command string.
	 */
	private void usercenterInit(){
        String command="chmod +x "+E_MONITOR_ROOT_PATH+File.separator+"ecology"+ File.separator+"userCenter"+File.separator+"startup.sh";
        UtilShell.getInstance().doLinuxShellScrollByStrings(command,null,"");
    }



    /**
     * <p>将安装包中的jdk复制到指定的/usr/weaver目录下</p>
     */
    public static boolean copyJdk() {
        // Stays false only when an exception is caught. An existing copy, or all commands running
        // without throwing, gives true.
        boolean success = false;

        try {
            String jdkPath = E_MONITOR_ROOT_PATH + File.separatorChar + "jdk";
            String destJdkPath = "/usr/weaver" + File.separatorChar + "jdk";
            File jdkFile = new File(destJdkPath);
            // The presence of /usr/weaver/jdk alone counts as already copied; its contents are not
            // examined.
            if (jdkFile.exists()){//如果已经复制过JDK
                return true;
            }
            // The commands run in order: create /usr/weaver, copy the bundled jdk folder from the
            // root, open permissions on the whole tree recursively, then make everything under the
            // around conf path executable.
            UtilShell.getInstance().doLinuxShellScrollByStrings("mkdir -p /usr/weaver", null, null);
            UtilShell.getInstance().doLinuxShellScrollByStrings("cp -r " + jdkPath + " " + destJdkPath, null, null);
            UtilShell.getInstance().doLinuxShellScrollByStrings("chmod 777 /usr/weaver -R", null, null);

            String command="chmod +x "+RuntimeUtil.getAroundConfPath()+" -R";
            UtilShell.getInstance().doLinuxShellScrollByStrings(command,null,null);

            success = true;
        } catch (Exception e) {
            logger.error("JDK复制失败！", e);
        }
        return success;
    }


	/**
	 * force bypasses the already-extracted checks, so the package is always decrypted and unpacked
	 * again. The method returns true when no package is found or the extraction succeeds. It
	 * returns false only when ecology ends up with two or fewer entries.
	 */
	public static boolean wesInit(boolean force) {

		File file = new File(E_MONITOR_ROOT_PATH).getParentFile();
		File[] fileitems = file.listFiles();
		File wesFile = null;
		// Takes the first regular file ending in .wes whose name does not start with tool, which
		// keeps tools packages out. File.listFiles guarantees no order, so with several candidates
		// the choice depends on listing order.
		for (File fileitem : fileitems) {
			if (fileitem.isFile() && fileitem.getName().endsWith(".wes") && !fileitem.getName().startsWith("tool")) {
				wesFile = fileitem;
				break;
			}
		}

		//判断安装包-wes
		if (null == wesFile) {
			logger.info("【packageInit】未检测到加密wes安装包！");
			return true;
		}

		String configPath = E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "config" + File.separator + "wes.properties";
		File destFile = new File(E_MONITOR_ROOT_PATH + File.separator + "ecology");
		//判断ecology是否解压
		if (destFile.exists() && destFile.listFiles().length > 2&&!force) {
			String properties = PropUtil.getProperties(configPath, wesFile.getName());
			if ("1".equals(properties)) {
				logger.info("【packageInit】已存在解密解压的ecology安装包！");
				return true;
			}else{
				String step = E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "step" + File.separator;

				File stepFile = new File(step);
				if(stepFile.exists()){
					return true;
				}
			}
		}

		new EncryUtil();
		// The package is decrypted to ecology.zip in the root and then unzipped into the root
		// itself. The archive is therefore expected to yield the ecology folder that is checked
		// afterwards.
		EncryUtil.decryptPackage(wesFile.getAbsolutePath(), E_MONITOR_ROOT_PATH + File.separator + "ecology.zip");
		File zipFile = new File(E_MONITOR_ROOT_PATH + File.separator + "ecology.zip");

		logger.info("【packageInit】 开始解压wes安装包！");
		long start = System.currentTimeMillis();
		ZipUtils.unzip(zipFile, E_MONITOR_ROOT_PATH);
		long time = (System.currentTimeMillis() - start) / 1000;
		// Clamping to 1 avoids dividing by zero on sub-second runs. For example, a 314572800-byte
		// zip unpacked in 0 whole seconds reports 314572800 / 1 / 1024 / 1024 = 300 MB/s.
		if(time==0){
			time = 1;
		}
		// The zip length is read before the log line below deletes the zip; File.length returns 0
		// once the file is gone.
		long speed = zipFile.length() / time / 1024 / 1024;
		logger.info("【packageInit】 解压wes完成，删除zip包，结果：" + zipFile.delete() + ",耗时：" + time + " 秒,解压速率：" + speed + " MB/秒");
		File newFile = new File(E_MONITOR_ROOT_PATH + File.separator + "ecology");
		if (newFile.exists() && newFile.listFiles().length > 2) {
			// The status is stored under the .wes file name: "1" when ecology has more than two
			// entries, otherwise "5", which the status check of a later run does not accept as
			// done.
			PropUtil.putSafeProperties(configPath, wesFile.getName(), "1");
			return true;
		}else{
			PropUtil.putSafeProperties(configPath, wesFile.getName(), "5");
			return false;
		}

	}

	/**
	 * 解压tools包
	 */
	public static boolean toolsInit() {


		//判断安装包tools-wes或zip
		File file = new File(E_MONITOR_ROOT_PATH).getParentFile();
		File[] fileitems = file.listFiles();
		File toolsFile = null;
		// Picks the first regular file whose name starts with tools, whatever its extension; the
		// .wes case is decrypted below, any other is unzipped as it is.
		for (File fileitem : fileitems) {
			if (fileitem.isFile() && fileitem.getName().startsWith("tools")) {
				toolsFile = fileitem;
				break;
			}
		}
		if (null == toolsFile) {
			logger.info("【packageInit】 未检测到tools包，无需处理");
			return true;
		}
		//如果是wes包
		if(toolsFile.getName().endsWith(".wes")){
			logger.info("【packageInit】 检测到tools包为wes包，需要解密后解压");
			// The zip path replaces .wes with .zip in the absolute path, so /opt/tools.wes becomes
			// /opt/tools.zip. An existing zip there is reused without decrypting, and a failed
			// decrypt returns false before anything is extracted.
			String toolsZip = toolsFile.getAbsolutePath().replace(".wes",".zip");
			File toolsZipFile = new File(toolsZip);
		 	if(!toolsZipFile.exists()){
				//执行解密
				new EncryUtil();
				boolean success = EncryUtil.decryptPackage(toolsFile.getAbsolutePath(), toolsZip);
				logger.info("【packageInit】 tools包解密结果："+success);
				if(!success){
					return success;
				}
			}else{
				logger.info("【packageInit】 检测到tools的zip包已存在，无需再次解密");

			}
			// From here on toolsFile is the zip, so the status key in wes.properties is the zip's
			// name, not the .wes name.
			toolsFile = new File(toolsZip);
		}

		//判断tools是否存在，然后判断当前包是否已解压过，已解压则不再解压
		String configPath = E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "config" + File.separator + "wes.properties";
		File destFile = new File(E_MONITOR_ROOT_PATH + File.separator + "ecology"+File.separator+"tools");
		// tools must hold more than five entries to count as extracted, against more than two for
		// ecology and images. The status and step checks then work as in wesInit.
		if (destFile.exists() && destFile.listFiles().length > 5) {
			String properties = PropUtil.getProperties(configPath, toolsFile.getName());
			if ("1".equals(properties)) {
				logger.info("【packageInit】 已存在tools解压后的目录！");
				return true;
			}


			String step = E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "step" + File.separator;

			File stepFile = new File(step);
			if(stepFile.exists()){
				return true;
			}
		}


		logger.info("【packageInit】 开始解压tools安装包！");
		long start = System.currentTimeMillis();
		// Extracts into ecology, expecting the archive to contain the tools folder checked below.
		// The zip is not deleted afterwards.
		ZipUtils.unzip(toolsFile, E_MONITOR_ROOT_PATH + File.separator + "ecology");
		long time = (System.currentTimeMillis() - start) / 1000;
		if(time==0){
			time = 1;
		}
		long speed = toolsFile.length() / time / 1024 / 1024;
		String toolsPath = E_MONITOR_ROOT_PATH + File.separator+ "ecology"+File.separator+"tools";
		File toolsUzipFile = new File(toolsPath);
		logger.info("【packageInit】 解压tools完成，结果："+toolsUzipFile.exists()+",耗时：" + time + " 秒，解压速率：" + speed + " MB/秒");
		if (toolsUzipFile.exists() && toolsUzipFile.listFiles().length > 5) {
			PropUtil.putSafeProperties(configPath, toolsFile.getName(), "1");
			return true;
		}else{
			PropUtil.putSafeProperties(configPath, toolsFile.getName(), "5");
			return false;
		}
	}


    /**
     * 解压images包
     */
	public static boolean imagesInit() {

		File file = new File(E_MONITOR_ROOT_PATH).getParentFile();
		File[] fileitems = file.listFiles();
		File imagesFile = null;
		for (File fileitem : fileitems) {
			// First regular file whose name starts with images. It has no decryption step and is
			// unzipped as it is.
			if (fileitem.isFile() && fileitem.getName().startsWith("images")) {
				imagesFile = fileitem;
				break;
			}
		}
		if (null == imagesFile) {
			logger.info("【packageInit】 未检测到images包，无需处理");
			return true;
		}
		//配置文件路径
		String configPath = E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "config" + File.separator + "wes.properties";
		//判断目的存在不
		File destFile = new File(E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "images");
		//存在
		if (destFile.exists() && destFile.listFiles().length > 2) {
			String properties = PropUtil.getProperties(configPath, imagesFile.getName());
			if ("1".equals(properties)) {
				logger.info("【packageInit】 已存在解压后的images，无需处理");
				return true;
			}
			String step = E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "step" + File.separator;
			File stepFile = new File(step);
			if(stepFile.exists()){
				logger.info("【packageInit】 已存在解压后的images，无需处理");
				return true;
			}

		}
		logger.info("【packageInit】 开始解压images安装包！");
		long start = System.currentTimeMillis();
		// Unzips into package, expecting the archive to supply the images folder. The result check
		// and status key follow the same rule as the other unpack methods.
		ZipUtils.unzip(imagesFile, E_MONITOR_ROOT_PATH + File.separator + "package");
		long time = (System.currentTimeMillis() - start) / 1000;
		if(time==0){
			time = 1;
		}
		long speed = imagesFile.length() / time / 1024 / 1024;
		String imagesPath = E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "images";
		File imagesUzipFile = new File(imagesPath);
		logger.info("【packageInit】 解压images完成，结果："+imagesUzipFile.exists()+",耗时：" + time + " 秒，解压速率：" + speed + " MB/秒");
		if (imagesUzipFile.exists() && imagesUzipFile.listFiles().length > 2) {
			PropUtil.putSafeProperties(configPath, imagesFile.getName(), "1");
			return true;
		}else{
			PropUtil.putSafeProperties(configPath, imagesFile.getName(), "5");
			return false;
		}
	}

}
