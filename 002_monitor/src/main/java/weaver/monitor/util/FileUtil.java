/*
 * Helpers for the monitor's file work: collecting paths by suffix, reading whole files or chosen
 * lines under a given charset, hashing line ranges, writing or appending text, dumping a query
 * result as a tab-separated file, copying files and streaming a file to an HTTP response. All
 * methods are static and independent of each other; several writers call createParentPath before
 * creating a file, and writeDBToFile alone uses the shared JdbcTemplate. Most methods catch their
 * own exceptions and return a fallback value, while the list writers pass IOException to the
 * caller.
 */
package weaver.monitor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.DigestUtils;

import weaver.monitor.log.Logger;

public class FileUtil {

    private static final Logger logger = Logger.getLogger(FileUtil.class);

    /**
     * Looked up once when the class is initialized; every writeDBToFile call shares this instance.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /***
     * 读取文件夹下所有文件(包含子文件夹)路径
     * @param filepath 文件夹路径
     * @param fileType 文件类型
     * @param reuslt
     * @return
     */
    public static void readfile(String filepath,String fileType,List<String> reuslt){
        try {
            // Results go into the caller's list, so the same list can collect the paths of several
            // scans.
            File file = new File(filepath);
            // A filepath that names a plain file is matched against the suffix on its own; a
            // directory is scanned, recursing into each subdirectory.
            if (!file.isDirectory() && file.getName().endsWith(fileType)) {
                reuslt.add(file.getAbsolutePath());
            } else if(file.isDirectory()){
                File[] filelist = file.listFiles();
                for (int i = 0; i < filelist.length; i++) {
                    File readfile = filelist[i];
                    if (!readfile.isDirectory() && readfile.getName().endsWith(fileType)) {
                        reuslt.add(readfile.getAbsolutePath());
                    } else if (readfile.isDirectory()) {
                        readfile(readfile.getAbsolutePath(),fileType,reuslt);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so paths added before it stay in the list
            // and the caller gets no signal.
            System.out.println("readfile()   Exception:" + e.getMessage());
        }
    }



    /**
     * Same walk as the single-suffix version, but a file matches if its name ends with any of the
     * given suffixes.
     */
    public static void readfile(String filepath,String[] fileTypes,List<String> reuslt){
        try {
            File file = new File(filepath);
            if (!file.isDirectory()) {
                for (String fileType : fileTypes) {
                    if (file.getName().endsWith(fileType)) {
                        reuslt.add(file.getAbsolutePath());
                        // Returns after the first matching suffix, so a single file is added at
                        // most once.
                        return;
                    }
                }
            } else if(file.isDirectory()){
                File[] filelist = file.listFiles();
                l1:for (int i = 0; i < filelist.length; i++) {
                    File readfile = filelist[i];
                    if (!readfile.isDirectory()) {
                        for (String fileType : fileTypes) {
                            if (readfile.getName().endsWith(fileType)) {
                                reuslt.add(readfile.getAbsolutePath());
                                // Jumps to the next directory entry after the first match, so with
                                // suffixes ".gz" and ".tar.gz" the file "x.tar.gz" is added once,
                                // not twice.
                                continue l1;
                            }
                        }
                    } else if (readfile.isDirectory()) {
                        readfile(readfile.getAbsolutePath(),fileTypes,reuslt);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("readfile()   Exception:" + e.getMessage());
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as
     * lowercase hex.
     */
    public static String getMD5(String src){
        return DigestUtils.md5DigestAsHex(src.getBytes());
    }

    /**
     * 读取指定行范围(start~end)的内容,去除空白后生成md5值
     * @param file
     * @return
     */
    public static String getMD5InLine(File file,int start,int end) {
        // Lines are counted from 1 and both start and end are inclusive; the chosen lines are
        // joined without any separator.
        String text = "";
        List<String> list = new ArrayList<>();
        try {
            String str = "";
            int i = 0;
            try (FileReader fr = new FileReader(file);
                 BufferedReader bf = new BufferedReader(fr)) {// 只是为了一行一行读出来
                while ((str = bf.readLine()) != null) {
                    i++;
                    // With start=2 and end=3 on the lines "a b", "c", "d", only "c" and "d" are
                    // kept, giving "cd".
                    if(i>=start && i<=end){
                        text += str;
                    }else if(i>end){
                        // Reading stops at the first line past end, so the rest of a large file is
                        // not read.
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Removing all whitespace means changes to indentation, spacing or line breaks inside the
        // range leave the hash unchanged. On an IOException the hash covers whatever text was
        // gathered, which may be empty.
        text = text.replaceAll("(\\s+)","");
        return DigestUtils.md5DigestAsHex(text.getBytes());
    }


    /**
     * Decodes the file with the named charset and returns one entry per line without line
     * terminators. An unknown charset name or a read error is printed and the lines read so far
     * are returned, which may be an empty list.
     */
    public static List<String> getLineContend(File file,String chart) {
        List<String> list = new ArrayList<>();
        try {
            try {
                String str = "";
                try (FileInputStream fis = new FileInputStream(file);
                     InputStreamReader fr = new InputStreamReader(fis, chart);
                     BufferedReader bf = new BufferedReader(fr)) {// 只是为了一行一行读出来
                    while ((str = bf.readLine()) != null) {
                        list.add(str);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /***
     * 文件写入(适用于容器/linux部署)
     * @param fileName 写入文件的完整路径文件名
     * @param content  要写入的内容
     * @param podName   容器部署时写入的目标pod
     * @return
     */
    public static boolean writeForPodOrLinux(String fileName, String content, String podName){
        // In a container deployment the content is handed to KubectlUtil for the given pod;
        // otherwise it is written locally through write.
        if(ContainerUtil.isNewContainerDeploy()){
            KubectlUtil.writeFile(content, fileName, podName, 10000L);
        } else {
            write(fileName,content);
        }
        // Returns true on both branches; the result of write is not consulted.
        return true;
    }


    /**
     * Creates missing parent directories and the file, then replaces its contents. Returns false
     * if any step throws.
     */
    public static boolean write(String fullPath,String content) {
        boolean success=false;
        try {
            File file = new File(fullPath);
            if(file.getParentFile() != null && !file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            if(!file.exists()){
                file.createNewFile();
            }
            // Opened with append set to false, so earlier contents are truncated; the text is
            // encoded in the platform default charset.
            try (FileOutputStream fos=new FileOutputStream(fullPath,false)) {
                fos.write(content.getBytes());
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }


    /**
     * 读取文件中所有内容
     * @param file
     * @param chart
     * @return
     */
    public static String getContend(File file,String chart) {
        List<String> list = new ArrayList<>();
        StringBuilder result = new StringBuilder("");
        try (RandomAccessFile rf = new RandomAccessFile(file, "r")) {
            int i = 0;
            String tmp = null;
            while ( (tmp = rf.readLine()) != null ) {
                i++;
                // RandomAccessFile.readLine turns each byte into one char, so encoding back with
                // ISO-8859-1 recovers the raw bytes, which are then decoded in the requested
                // charset.
                String str = new String(tmp.getBytes("ISO-8859-1"), chart);
                // A line separator is appended after every line, including the last, so the result
                // ends with one even when the file does not.
                result.append(str).append(System.lineSeparator());
            }
            try {
                rf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }


    /***
     * 按行遍历文件
     * @param file
     * @param lines
     */
    public static Map<Integer,String> readFileByLine(String file,List<Integer> lines) {
        try (RandomAccessFile rf = new RandomAccessFile(file, "r")) {
            Map<Integer,String> map = new HashMap<>();
            String result="";
            int i = 0;
            String tmp = null;
            boolean status = false;
            while ( (tmp = rf.readLine()) != null ) {
                i++;
                // Lines are always decoded as UTF-8 here, using the same byte recovery as
                // getContend.
                String str = new String(tmp.getBytes("ISO-8859-1"), "utf-8");
                // List.contains is a linear search, run once for each line read.
                if(lines.contains(i)){
                    map.put(i,str);
                }
            }
            try {
                rf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return map;
        } catch (Exception e) {
            // Any failure, such as a missing file, yields null rather than an empty map, so
            // callers must check for null.
            return null;
        }
    }

    /**
     * An existing file is deleted first, so the result holds only the new data: all lines of
     * total, followed by all lines of context.
     */
    public static void writeListToFile(List<String> context, List<String> total, String path) throws Exception{
        File file = new File(path);
        if(!file.exists()){
            createParentPath(file);
            file.createNewFile();
        }else{
            file.delete();
        }
        org.apache.commons.io.FileUtils.writeLines(file,total);
        // The second write appends, which keeps the total lines at the top of the file.
        org.apache.commons.io.FileUtils.writeLines(file,context,true);
    }
    /**
     * Replaces the file with the given lines, creating parent directories when the file is new.
     */
    public static void writeToFile(String fullpath, List<String> contexts) throws IOException {
        File file = new File(fullpath);
        if(!file.exists()){
            createParentPath(file);
            file.createNewFile();
        }else{
            file.delete();
        }
        org.apache.commons.io.FileUtils.writeLines(file,contexts);
    }

    /**
     * Appends to the end of the file; the commons-io call creates the file if it does not exist.
     */
    public static void writeAppendToFile(String fullpath, List<String> contexts) throws IOException {
        File file = new File(fullpath);
        org.apache.commons.io.FileUtils.writeLines(file,contexts,true);
    }

    /**
     * Same as the other append overload, but lines are encoded with the named encoding.
     */
    public static void writeAppendToFile(String fullpath, String encoding,List<String> contexts) throws IOException {
        File file = new File(fullpath);
        org.apache.commons.io.FileUtils.writeLines(file,encoding,contexts,true);
    }

    /***
     * 把表数据写入到文件中
     * @param sql   查询表数据的sql
     * @param filepath  写入数据的文件路径
     * @return
     */
    public static boolean writeDBToFile(String sql, String filepath){
        // Exceptions from the query itself are not caught here and reach the caller.
        List<Map<String,Object>> list = jdbcTemplate.queryForList(sql);
        if(list.size()>0){
            List<String> writeList = new ArrayList<>();
            // Column order is taken from the first row's keys and reused for every row, so the
            // header and values line up.
            Set<String> set = list.get(0).keySet();
            StringBuffer head = new StringBuffer();
            List<String> keyList = new ArrayList<>();
            set.forEach(s -> {
                head.append(s).append("\t");
                keyList.add(s);
            });
            // Each line ends with a tab; for columns id and name with the row (1, "a"), the lines
            // are "id\tname\t" and "1\ta\t".
            writeList.add(head.toString());

            for (Map<String,Object> map: list) {
                StringBuffer clumn = new StringBuffer();
                for (String s : keyList) {
                    // A null column value is written as the text "null".
                    clumn.append(map.get(s)).append("\t");
                }
                writeList.add(clumn.toString());
            }

            File file = new File(filepath);
            // An older file at the path is removed so the output never mixes with earlier data.
            if(file.exists()){
                file.delete();
            }
            FileUtil.createParentPath(file);
            try {
                file.createNewFile();
                org.apache.commons.io.FileUtils.writeLines(file, writeList);
                return true;
            } catch (IOException exception) {
                // A write failure is reported only as false.
                return false;
            }

        }else{
            // An empty result writes no file and returns false, the same as a write failure.
            return false;
        }

    }


    /**
     * mkdirs creates every missing ancestor at once; the recursive call then finds the parent
     * present and returns. A file with no parent is a no-op.
     */
    public static void createParentPath (File file){
        File parentFile = file.getParentFile();
        if(null == parentFile || parentFile.exists()){
            return;
        }else{
            parentFile.mkdirs();
            createParentPath(parentFile);
        }
    }

    public static boolean copyFileUsingFileChannels(String source, String dest){
        boolean isCopy = false;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            // Copies the whole source from position 0 into dest, which FileOutputStream truncates
            // first if it exists.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            isCopy = true;
        } catch (Exception e){
            logger.error("Unexpected error occur at copyFileUsingFileChannels of FileUtil, cause: ",e);
        } finally {
            // Each channel is closed in its own try, so a failure closing the output does not stop
            // the input from being closed.
            try {
                if(outputChannel != null){
                    outputChannel.close();
                }
            } catch (IOException e) {
                logger.error("close outputChannel excepion at copyFileUsingFileChannels of FileUtil, cause: ", e);
            }

            try {
                if(inputChannel != null){
                    inputChannel.close();
                }
            } catch (IOException e) {
                logger.error("close inputChannel excepion at copyFileUsingFileChannels of FileUtil, cause: ", e);
            }
        }
        return isCopy;
    }

    public static void createDirs(String path){
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();
        }
    }


    /**
     * The single-argument setters change only the owner's permissions; their boolean results are
     * ignored.
     */
    public static void power(File file){
        file.setWritable(true);// 可写
        file.setReadable(true);// 可读
        file.setExecutable(true);// 可执行
    }

    /**
     * Reads the whole file into memory and sends it as an attachment after clearing any headers
     * and content already buffered in the response. An IOException is logged and the same response
     * is returned.
     */
    public static HttpServletResponse download(String path, HttpServletResponse response) {
        try {
            // path是指欲下载的文件的路径。
            File file = new File(path);
            // 取得文件名。
            String filename = file.getName();
            // 取得文件的后缀名。
            String ext = filename.substring(filename.lastIndexOf(".") + 1).toUpperCase();

            // 以流的形式下载文件。
            byte[] buffer = null;
            try (InputStream fis = new BufferedInputStream(new FileInputStream(path))){
                // The buffer is sized from available() and filled by one read call.
                buffer = new byte[fis.available()];
                fis.read(buffer);
            }

            // 清空response
            response.reset();
            // 设置response的Header
            response.addHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes()));
            // Content-Length is taken from the file's length on disk.
            response.addHeader("Content-Length", "" + file.length());
            OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
            response.setContentType("application/octet-stream");

            toClient.write(buffer);
            toClient.flush();
            toClient.close();
        } catch (IOException ex) {
            logger.error("{}", ex);
        }
        return response;
    }

    /**
     * A blank name or a missing file gives an empty string. Otherwise the bytes are decoded with
     * the platform default charset.
     */
    public static String read(String filename){
        if(StringUtils.isBlank(filename)){
            return "";
        }
        File file = new File(filename);
        if (!file.exists()) {
            return "";
        }
        // The array is sized from the file length, so the cast limits this method to files below 2
        // GB; a failed read is printed and the unread bytes stay zero.
        byte[] b = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(b);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new String(b);
    }

    /**
     * 根据文件行尾换行符 统计行数
     * @param filePath
     * @return
     */
    public static long readLineCount(String filePath) {
        long lineCount = 0;
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            long fileLength = file.length();
            // Counts newline bytes, scanning from the last byte to the first with one seek and
            // read per byte. "a\nb" gives 1 and "a\nb\n" gives 2, so a final line with no newline
            // is not counted; an empty file gives 0.
            for (long position = fileLength - 1; position >= 0; position--) {
                file.seek(position);
                byte currentByte = file.readByte();
                if (currentByte == '\n') {
                    lineCount++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lineCount;
    }
}
