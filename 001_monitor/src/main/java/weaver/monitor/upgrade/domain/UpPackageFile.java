package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * An upgrade package the monitor holds (table UP_PACKAGEFILE): a zip whose rootDir ("ecology")
 * holds the files that replace the services' files and whose sql/ directory holds the database
 * scripts; upgrade.properties inside may name its pgCode, sysVersion and pgType.
 */
@Data
public class UpPackageFile {

    /** the package's code, unique */
    private String pgCode;
    private String pgFileName;
    /** PackageTypeEnum */
    private int pgType;
    /** the application version the package brings */
    private String sysVersion;
    /** the check code that came with the package */
    private String checkCode;
    /** the package file (history directory) */
    private String pgFullPath;
    /** the readable (zip) form of the package */
    private String decryptPgFullPath;
    private long pgSize;
    /** PackageStatusEnum's code */
    private int pgStatus;
    private String createTime;
    private String updateTime;
    /** the directory inside the package whose files go to the services */
    private String rootDir;

    public enum PackageStatusEnum {
        /** in the history, usable */
        NORMAL(0),
        /** upgraded with */
        UPGRADED(1),
        /** its file is gone */
        DELETED(2);

        private final int code;

        PackageStatusEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
