/*
 * Reads sysName and adminName once, at class load, from user.properties under the oriServerHome
 * path taken from MonitorConfig.
 */
package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import weaver.monitor.core.MonitorConfig;

/**
 * 读取管理员账号配置
 */
public class SysadminUtil {
	//读取resin目录下配置
	private static final String oriResinHome = (String)MonitorConfig.getProperty("oriServerHome");
	static File propFile =new File( oriResinHome+File.separator+"weaver/monitor"+File.separator+"resin"
			+File.separator+"app"+File.separator+"config"+File.separator+"user.properties");

	public static String sysName ;
	public static String adminName ;

	static {
		sysName="";
		adminName="";
		//重新读取账号文件
		try {
			// If the file cannot be opened or read, both names keep the "" set above.
			Properties properties = new Properties();
			// 读取配置文件
			InputStream inputStream = new FileInputStream(propFile);

			try {
				properties.load(inputStream);
				//用户名和登陆名
				sysName = properties.getProperty("sysName", "");
				// Without a default, a missing adminName key sets the field to null, which
				// replaces the "" set above.
				adminName = properties.getProperty("adminName");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				inputStream.close();
			}
		}catch (Exception e) {
			// 配置文件不存在时保持默认值
		}
	}
}
