package weaver.monitor.rsa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * Overwrites the file with the text, creating missing parent directories.
     */
    public static void writeStringToFile(File file, String data, Charset charset) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(file, data, charset);
    }
}
