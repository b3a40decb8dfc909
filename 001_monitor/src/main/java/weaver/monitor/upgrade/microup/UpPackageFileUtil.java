package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.util.Util;

/**
 * The packages the monitor holds (historyPackage_master): taking an uploaded package in, listing
 * the usable ones, and checking a package against its check code (the SHA-256 of the package file).
 */
public class UpPackageFileUtil {

    private static final Logger logger = LogManager.getLogger(UpPackageFileUtil.class);

    /** the package's description inside the zip */
    public static final String PACKAGE_PROPERTIES = "upgrade.properties";

    private final UpPackageFileRepository repository = new UpPackageFileRepositoryImpl();

    /**
     * Moves the uploaded file into the history and records it. The pgCode, sysVersion and pgType
     * come from upgrade.properties in the zip; without a pgCode there, the file's MD5 is the code.
     */
    public UpPackageFile savePackage(File uploaded, String fileName, String checkCode) throws Exception {
        if (!fileName.toLowerCase().endsWith(".zip")) {
            throw new Exception("升级包须为zip文件: " + fileName);
        }
        Properties props = new Properties();
        try (ZipFile zip = new ZipFile(uploaded)) {
            ZipEntry entry = zip.getEntry(PACKAGE_PROPERTIES);
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    props.load(in);
                }
            }
        } catch (IOException e) {
            throw new Exception("升级包不是有效的zip文件: " + fileName);
        }
        File history = new File(GCONSTUClient.historyPackage_master, fileName);
        history.getParentFile().mkdirs();
        Files.move(uploaded.toPath(), history.toPath(), StandardCopyOption.REPLACE_EXISTING);

        UpPackageFile p = new UpPackageFile();
        p.setPgCode(Util.isBlank(props.getProperty("pgCode")) ? md5(history) : props.getProperty("pgCode").trim());
        p.setPgFileName(fileName);
        p.setPgType(Integer.parseInt(props.getProperty("pgType", String.valueOf(PackageTypeEnum.NORMAL)).trim()));
        p.setSysVersion(Util.null2String(props.getProperty("sysVersion")).trim());
        p.setCheckCode(Util.null2String(checkCode).trim());
        p.setPgFullPath(history.getAbsolutePath());
        p.setDecryptPgFullPath(history.getAbsolutePath());
        p.setPgSize(history.length());
        p.setPgStatus(UpPackageFile.PackageStatusEnum.NORMAL.getCode());
        repository.insertOrUpdateInEm(p);
        logger.info("升级包已保存: " + p.getPgFileName() + " pgCode=" + p.getPgCode());
        return p;
    }

    /**
     * The usable packages of the history by pgCode, newest first; a package whose file is gone is
     * marked deleted.
     */
    public Map<String, UpPackageFile> getAllRefreshedNormalHistoryPackage() {
        Map<String, UpPackageFile> res = new LinkedHashMap<>();
        try {
            for (UpPackageFile p : repository.getAllPackages(UpPackageFile.PackageStatusEnum.NORMAL)) {
                if (Util.isBlank(p.getPgFullPath()) || !new File(p.getPgFullPath()).isFile()) {
                    repository.changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum.DELETED, p.getPgCode());
                    continue;
                }
                res.put(p.getPgCode(), p);
            }
        } catch (Exception e) {
            logger.error("读取历史升级包失败", e);
        }
        return res;
    }

    /**
     * Checks the package's own check code.
     */
    public JSONObject verifyCheckCode(UpPackageFile upg) {
        return verifyCheckCode(upg, upg.getCheckCode());
    }

    /**
     * Checks a check code against the package file.
     */
    public JSONObject verifyCheckCode(UpPackageFile upg, String checkCode) {
        if (Util.isBlank(checkCode)) {
            return UpHelper.failed("升级包" + upg.getPgFileName() + "的校验码为空，请填写校验码。");
        }
        File f = new File(Util.isBlank(upg.getDecryptPgFullPath()) ? upg.getPgFullPath() : upg.getDecryptPgFullPath());
        try {
            if (!checkCodeOf(f).equalsIgnoreCase(checkCode.trim())) {
                return UpHelper.failed("升级包" + upg.getPgFileName() + "的校验码不正确，请核对后重新填写。");
            }
        } catch (IOException e) {
            return UpHelper.failed("读取升级包" + upg.getPgFileName() + "失败: " + e.getMessage());
        }
        return UpHelper.successed("升级包" + upg.getPgFileName() + "校验通过");
    }

    public static String checkCodeOf(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return DigestUtils.sha256Hex(in);
        }
    }

    private static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return DigestUtils.md5Hex(in);
        }
    }
}
