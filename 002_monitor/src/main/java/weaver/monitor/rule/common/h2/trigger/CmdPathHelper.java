/*
 * Builds the start script, stop script and script-folder suffixes that the server triggers append
 * to a server directory. The choice depends on the operating system and, on Linux, on whether the
 * platform runs Tomcat.
 */
package weaver.monitor.rule.common.h2.trigger;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.core.PlatformConfigHelper;

public class CmdPathHelper {

    static  String getStopSh(){
        if(SystemUtils.IS_OS_LINUX){
            return !PlatformConfigHelper.isTomcat() ? "/script/stop.sh" : "/bin/shutdown.sh";
        }else {
            return "\\stop-tomcat.bat";
        }
    }

    /**
     * Outside Linux this returns an empty suffix, so the script folder is the server directory
     * itself.
     */
    static  String getCmdPath(){
        if(SystemUtils.IS_OS_LINUX){
            return !PlatformConfigHelper.isTomcat() ? "/script" : "/bin";
        }else {
            return "";
        }
    }

    static  String getStartSh(){
        if(SystemUtils.IS_OS_LINUX){
            return !PlatformConfigHelper.isTomcat() ? "/script/start.sh" : "/bin/startup.sh";
        }else {
            return "\\start-tomcat.bat";
        }
    }
}
