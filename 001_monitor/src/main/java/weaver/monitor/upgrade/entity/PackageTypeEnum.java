package weaver.monitor.upgrade.entity;

/**
 * The kinds of upgrade package (UpPackageFile.pgType).
 */
public class PackageTypeEnum {
    /** a patch of the application */
    public static final Integer NORMAL = 0;
    /** a base line: a full version of the application */
    public static final Integer BASE_LINE = 1;
    /** a development kit update */
    public static final Integer SDK_UP = 2;
}
