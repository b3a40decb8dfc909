package weaver.monitor.rule.common.response;

import lombok.Data;

/**
 * The SAP driver page's view of this machine: its system and JDK, the driver files and where they
 * go, the package to download.
 */
@Data
public class SapDriverSysInfo {
    private String name;
    private String osinfo;
    private String jdkInfo;
    private String jarPath;
    private String dllFileName;
    private String dllPath;
    private String jarName;
    private String delFileName;
    private String delFilePath;
    private String downloadFileName;
    private String downloadFilePath;
    private String libstdcFilePath;
    private String libstdcFileCMD;
}
