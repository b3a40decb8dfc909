package weaver.monitor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.zeroturnaround.zip.ZipUtil;

public class ZipUtils {

  public static boolean containsEntry(File zip, String name) {
    return ZipUtil.containsEntry(zip, name);
  }

  public static void unpack(File zip, File outputDir) {
    ZipUtil.unpack(zip, outputDir);
  }

  /**
   * 解压缩指定压缩文件到指定路径
   *
   * @param zipFile 压缩文件目录
   * @param descDir 解压缩路径
   */
  public static void unzip(File zipFile, String descDir) {
    // Entries are read one after another from the stream, not from the central directory.
    try (ZipArchiveInputStream is = getZipFile(zipFile)) {
      File pathFile = new File(descDir);
      if (!pathFile.exists()) {
        pathFile.mkdirs();
      }
      ZipArchiveEntry entry = null;
      String name = null;
      while ((entry = is.getNextZipEntry()) != null) {
        name = entry.getName();
        if (entry.isDirectory()) {
          File mkdir = new File(descDir, name);
          // Directory entries that resolve outside descDir, for example through ".." or an
          // absolute name, are skipped.
          if (!isInside(pathFile, mkdir)) {
            continue;
          }
          mkdir.mkdirs();
          continue;
        }
        File mkdir = new File(descDir, name);
        // skip entries whose path would leave the target directory
        if (!isInside(pathFile, mkdir)) {
          continue;
        }
        // Parent directories are not created here. A file entry whose folder has not been made yet
        // throws, which ends the extraction at line 692 and leaves earlier entries on disk.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(mkdir))) {
          // Copies only the current entry, because the archive stream ends each read at the entry
          // boundary.
          IOUtils.copy(is, os);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static boolean isInside(File dir, File file) throws IOException {
    // The separator is appended so that a sibling such as "outX" does not pass the prefix check
    // for "out".
    String dirPath = dir.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(dirPath);
  }

  /**
   * Opens the zip file as an archive stream
   */
  private static ZipArchiveInputStream getZipFile(File zipFile) throws Exception {
    return new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
  }

  public static void unpack(InputStream is, File outputDir) {
    ZipUtil.unpack(is, outputDir);
  }

  public static void packDir(File rootDir, File zip) {
    ZipUtil.pack(rootDir, zip);
  }

  /**
   * Each folder is added under its own name. The whole call throws ZipException if any add fails.
   */
  public static void packDirs(File[] rootDirs, File zip) throws ZipException {
    ZipFile zipFile = new ZipFile(zip);
    ZipParameters parameters = new ZipParameters();
    parameters.setCompressionMethod(CompressionMethod.DEFLATE);
    parameters.setCompressionLevel(CompressionLevel.NORMAL);
    for (File rootDir : rootDirs) {
      zipFile.addFolder(rootDir,parameters);
    }
  }

  public static void packDirs(Collection<String> rootDirs, File zip) throws ZipException {
    ZipFile zipFile = new ZipFile(zip);
    ZipParameters parameters = new ZipParameters();
    parameters.setCompressionMethod(CompressionMethod.DEFLATE);
    parameters.setCompressionLevel(CompressionLevel.NORMAL);
    for (String rootDir : rootDirs) {
      File rootFile = new File(rootDir);
      // Directories are added as folders and any other path is added as a single file.
      if(rootFile.isDirectory()){
        zipFile.addFolder(rootFile,parameters);
      }else{
        zipFile.addFile(rootFile,parameters);
      }
    }
  }

  public static void packEntry(File fileToPack, File destZipFile) {
    ZipUtil.packEntry(fileToPack, destZipFile);
  }

  public static void packEntries(File[] filesToPack, File destZipFile) {
    ZipUtil.packEntries(filesToPack, destZipFile);
  }

  public static void addEntry(File zip, String path, File file, File destZip) {
    ZipUtil.addEntry(zip, path, file, destZip);
  }

  public static void closeQuietly(java.util.zip.ZipFile zf) {
    ZipUtil.closeQuietly(zf);
  }

  public static void main(String[] args) throws ZipException {
    File log = new File("C:\\Users\\Administrator\\Desktop\\downlog2017-02-01\\sqlcount_2017-02-01.log");
    packEntry(log,new File(log.getParentFile(),log.getName().substring(0,log.getName().length()-4)+".zip"));
    System.out.println(11);
  }

}
