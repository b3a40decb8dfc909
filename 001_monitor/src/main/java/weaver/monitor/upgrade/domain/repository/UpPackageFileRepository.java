/*
 * Storage contract for package records, looked up by pgCode or by file name. Every method may
 * throw a checked exception except the two single-field updates at the end.
 */
package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import weaver.monitor.upgrade.domain.UpPackageFile;

/**
 * The upgrade packages the monitor holds.
 */
public interface UpPackageFileRepository {

    boolean insertOrUpdateInEm(UpPackageFile upPackage) throws Exception;

    UpPackageFile getByPgCode(String pgCode) throws Exception;

    /** the newest package of that file name */
    UpPackageFile getLatestPackageInEm(String pgFileName) throws Exception;

    List<UpPackageFile> getAllPackages(UpPackageFile.PackageStatusEnum pgStatus) throws Exception;

    boolean changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum packageStatus, String pgCode) throws Exception;

    boolean deletePackageByPgFileName(String pgFileName) throws Exception;

    boolean refreshUpdateTime(String pgCode);

    /**
     * Changes only the package's pgType, one of the PackageTypeEnum codes.
     */
    boolean updatePgTypeByPgCode(String pgCode, int pgType);
}
