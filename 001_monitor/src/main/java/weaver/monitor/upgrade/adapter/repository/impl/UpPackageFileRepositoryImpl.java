/*
 * Gives Spring a repository component for upgrade-package records. Each method hands its arguments
 * straight to one `UpPackageFileMapper` and returns the mapper's result unchanged. The only
 * translation is turning the status enum into its code before the status update.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;

/**
 * @Description 升级包下载仓储层接口实现类
 **/
@Component
public class UpPackageFileRepositoryImpl implements UpPackageFileRepository {

    /**
     * One mapper per repository instance, built with `new` rather than injected, so every call on
     * this bean shares the same mapper object.
     */
    UpPackageFileMapper upPackageMapper = new UpPackageFileMapper();

    @Override
    public boolean insertOrUpdateInEm(UpPackageFile upPackage) throws Exception {
        return upPackageMapper.insertOrUpdateInEm(upPackage);
    }

    @Override
    public UpPackageFile getByPgCode(String pgCode) throws Exception {
        UpPackageFile p= upPackageMapper.getByPgCodeInEm(pgCode);
        return p;
    }

    @Override
    public UpPackageFile getLatestPackageInEm(String pgFileName) throws Exception {
        return upPackageMapper.getLatestPackageInEm(pgFileName);
    }

    @Override
    public List<UpPackageFile> getAllPackages(UpPackageFile.PackageStatusEnum pgStatus) throws Exception {
        return upPackageMapper.getAllPackagesInEm(pgStatus);
    }

    @Override
    public boolean changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum packageStatus, String pgCode) throws Exception {
        // The mapper takes the enum's code rather than the enum itself, so the stored status is
        // whatever `getCode()` returns.
        return upPackageMapper.changePacakgeStatusInEm(packageStatus.getCode(),pgCode);
    }

    @Override
    public boolean deletePackageByPgFileName(String pgFileName) throws Exception {
        return upPackageMapper.deletePackageByPgFileName(pgFileName);
    }

    @Override
    public boolean refreshUpdateTime(String pgCode) {
        return upPackageMapper.refreshUpdateTime(pgCode);
    }

    @Override
    public boolean updatePgTypeByPgCode(String pgCode, int pgType) {
        return upPackageMapper.updatePgTypeByPgCode(pgCode,pgType);
    }
}
