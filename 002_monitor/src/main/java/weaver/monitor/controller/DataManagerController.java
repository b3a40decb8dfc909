/*
 * Receives a file in numbered chunks over repeated POST requests, stores each chunk in its own
 * temporary file, and joins them into one file once the last chunk arrives. Chunk paths are kept
 * in the shared maps field, keyed by md5, index and file name, so the join can find pieces written
 * by earlier requests. uploadTask calls createTempFile for every chunk, calls mergeFile only when
 * fileIndex is not below fileTotal, then calls mergeFileToKafka, and deletes the joined file
 * afterwards. Each step reports through a Result whose code is 200 on success and 400 on failure.
 */
package weaver.monitor.controller;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.log.Logger;

@Controller
public class DataManagerController {

    private static final Logger LOGGER = Logger.getLogger(DataManagerController.class);
    /**
     * Shared across all requests, it maps each chunk key built by getTempFileName to the absolute
     * path of that chunk's temporary file. createTempFile adds entries and mergeFile removes them.
     * A ConcurrentHashMap allows chunks of one upload to arrive on different request threads.
     */
    private Map<String, String> maps = new ConcurrentHashMap<>();


    /**
     * Kafka 文件上传
     */
    @PostMapping("v1/dataManager/uploadKafkaTask")
    @ResponseBody
    public Result uploadTask(FileFragmentation fileFragmentation, HttpServletRequest request) {
        // Indexes are 1-based, because mergeFile reads chunks 1 through fileTotal, so the chunk
        // whose fileIndex equals fileTotal triggers the join. Both Longs are unboxed in the
        // comparison below, so a request without either value throws NullPointerException.
        Long fileIndex = fileFragmentation.getFileIndex();
        Long fileTotal = fileFragmentation.getFileTotal();
        Result result = null;

        //创建临时文件
        result = createTempFile(fileFragmentation);
        // A failed chunk write returns its 400 here, before any merge is tried.
        if (result.getCode() != 200) {
            return result;
        }

        //文件全部上传后进行合并
        if (fileIndex < fileTotal) {
            return new Result(200, "上传中", 1);
        }
        result = mergeFile(fileFragmentation);

        File mergeFile = null;
        // A failed merge may still carry the partly written joined file in its data. Removing it
        // leaves no incomplete output behind.
        if (result.getCode() != 200) {
            Object data = result.getData();// 如果文件已经创建，则删除
            if (data != null) {
                mergeFile = (File) data;
                FileUtils.deleteQuietly(mergeFile);
            }
            return result;
        }

        //合并文件
        mergeFile = (File) result.getData();
        result = mergeFileToKafka(mergeFile);
        // The joined file is deleted whatever mergeFileToKafka returns, so any work on the file
        // must finish inside that call.
        FileUtils.deleteQuietly(mergeFile);

        return result;
    }

    /**
     *  处理合并后的文件，目前只记录耗时
     */
    private Result mergeFileToKafka(File mergeFile) {
        // The file argument is not read here, and the two time readings are taken with nothing
        // between them.
        long mergeFileStartTime = System.currentTimeMillis();
        long mergeFileCost = System.currentTimeMillis() - mergeFileStartTime;
        LOGGER.info("DataManagerController mergeFile 文件合并成功，耗时：" + mergeFileCost + "ms,即将执行校验。。。");
        return new Result(200, "文件合并完成。。。", 2);
    }


    /**
     *  创建暂存文件
     */
    private Result createTempFile(FileFragmentation fileFragmentation) {
        MultipartFile fileData = fileFragmentation.getFileData();
        // The key has the form md5_index_name; for example, md5 abc, index 2 and name a.txt give
        // abc_2_a.txt, and mergeFile rebuilds the same key to find the chunk. The key is also the
        // temp-file prefix, and File.createTempFile rejects prefixes shorter than three
        // characters; the catch below turns that into a 400.
        String tempMapFileName = getTempFileName(fileFragmentation.getFileMd5(), fileFragmentation.getFileIndex(),
                fileFragmentation.getFileName());
        File tempFile = null;
        try {
            byte[] fileBytes = fileData.getBytes(); // 创建临时文件
            tempFile = File.createTempFile(tempMapFileName, null);// 写入到临时文件
            FileUtils.writeByteArrayToFile(tempFile, fileBytes);
            // The path is recorded only after the bytes are written, so a failed write adds no
            // entry. A repeated chunk with the same key replaces the earlier path.
            maps.put(tempMapFileName, tempFile.getAbsolutePath());
        } catch (Exception e) {
            // tempFile is still null if getBytes or createTempFile threw, and deleteQuietly
            // ignores null.
            FileUtils.deleteQuietly(tempFile);
            LOGGER.error("DataManagerController createTempFile 临时文件创建失败  e=" + e.getMessage());
            return new Result(400, "临时文件创建失败。。。", null);
        }
        return new Result(200, "临时文件创建成功。。。", null);
    }

    /**
     *  获取暂存文件名
     */
    private static String getTempFileName(String fileMd5, Long index, String fileName) {
        return fileMd5 + "_" + index + "_" + fileName;
    }

    /**
     *  合并暂存的文件
     */
    private Result mergeFile(FileFragmentation fileFragmentation) {
        String fileMd5 = fileFragmentation.getFileMd5();
        String fileName = fileFragmentation.getFileName();
        Long fileTotal = fileFragmentation.getFileTotal();
        File mergeFile = null;

        try {
            // The md5 is the prefix and the original file name the suffix, so the joined file's
            // name ends with the uploaded name.
            mergeFile = File.createTempFile(fileMd5, fileFragmentation.getFileName());
        } catch (IOException e) {
            LOGGER.error("DataManagerController mergeFile 临时文件创建失败  e=" + e.getMessage());
            // mergeFile is null at this point, so uploadTask finds no data and has nothing to
            // delete.
            return new Result(400, "临时文件创建失败。。。", mergeFile);
        }

        boolean failed = false;
        // Chunks are appended in index order. A missing chunk is logged and skipped, and the loop
        // still reads and releases every other stored chunk before reporting failure.
        for (long i = 1; i <= fileTotal; i++) {
            String tempFileName = getTempFileName(fileMd5, i, fileName);
            String tempFilePath = maps.get(tempFileName);
            if (tempFilePath == null) {
                LOGGER.error("DataManagerController mergeFile 暂存文件缺失 tempFileName=" + tempFileName);
                failed = true;
                continue;
            }
            File tempFile = new File(tempFilePath);
            byte[] data = null;
            try {
                data = FileUtils.readFileToByteArray(tempFile);
                // Append mode adds each chunk after the earlier ones instead of overwriting the
                // joined file.
                FileUtils.writeByteArrayToFile(mergeFile, data, true);
            } catch (Exception e) {
                LOGGER.error("DataManagerController mergeFile 文件合并出错 e=" + e.getMessage());
                failed = true;
            } finally {
                // This runs on success and on failure, so each chunk file and its map entry are
                // released once visited. A later merge of the same upload needs every chunk sent
                // again.
                FileUtils.deleteQuietly(tempFile);//清除临时文件
                maps.remove(tempFileName);
            }
        }
        // The joined file is returned even on failure so the caller can delete it.
        if (failed) {
            return new Result(400, "文件合并出错。。。", mergeFile);
        }
        return new Result(200, "文件合并完成。。。", mergeFile);
    }

    /**
     * 文件分片信息
     */
    public static class FileFragmentation {
        /**
         * Spring binds these fields from the request parameters. fileSize is carried, but this
         * controller never reads it.
         */
        private MultipartFile fileData;
        private String fileName;
        private Long fileSize;
        private String fileMd5;
        private Long fileTotal;
        private Long fileIndex;

        public MultipartFile getFileData() {
            return fileData;
        }

        public void setFileData(MultipartFile fileData) {
            this.fileData = fileData;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public Long getFileSize() {
            return fileSize;
        }

        public void setFileSize(Long fileSize) {
            this.fileSize = fileSize;
        }

        public String getFileMd5() {
            return fileMd5;
        }

        public void setFileMd5(String fileMd5) {
            this.fileMd5 = fileMd5;
        }

        public Long getFileTotal() {
            return fileTotal;
        }

        public void setFileTotal(Long fileTotal) {
            this.fileTotal = fileTotal;
        }

        public Long getFileIndex() {
            return fileIndex;
        }

        public void setFileIndex(Long fileIndex) {
            this.fileIndex = fileIndex;
        }
    }

    /**
     * 统一格式的返回信息
     */
    public class Result {
        //返回码
        private Integer code;

        //返回消息
        private String message;

        //返回数据
        private Object data;

        /**
         * In this controller code is 200 or 400. data holds a stage marker (1 or 2), the joined
         * File, or null.
         */
        public Result(Integer code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public Result() {
        }
    }
}
