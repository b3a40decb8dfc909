/*
 * Declares file operations inside a pod: existence checks, reads with or without cache, property
 * lookup, copying files in and out, and creating directories, all implemented by BaseFileTools.
 */
package weaver.monitor.k8s;

import java.util.List;
import java.util.Map;

public interface K8sFileTools {

    boolean existInPod(String path, String podName) ;

    Map<String,Boolean> existsInPod(List<String> path, String podName) ;

    String readInPod(String filePath, String podName);

    String readRealInPod(String filePath, String podName);

    String getPropValueInPod(String path, String key, String podName) ;

    boolean uploadFile(String localPath, String containerPath, String podName, long overTime);

    boolean downloadFile(String containerPath,String localPath, String podName, long overTime);

    boolean mkdirs(String containerPath, String podName);

}
