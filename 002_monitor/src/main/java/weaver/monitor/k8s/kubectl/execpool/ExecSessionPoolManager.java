/*
 * Runs a shell command inside a pod by borrowing a persistent kubectl exec session from a per-pod
 * pool. execCommand reads the namespace from settings and creates a PersistentExecSessionPool for
 * the pod on first use (at most 5 sessions, at least 2 idle). It borrows a session, runs the
 * command with a timeout and hands the session back in finally. Blank input or any failure is
 * logged and returns null.
 */
package weaver.monitor.k8s.kubectl.execpool;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;

public class ExecSessionPoolManager {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.CONTAINER_OPERATION);

    //应用组件容器会话池缓存
    public static ConcurrentHashMap<String, PersistentExecSessionPool> execSessionPools;
    static {
        execSessionPools = new ConcurrentHashMap<>();
    }

    /**
     * 执行命令
     * @param podName 容器名称（全名称）
     * @param input 命令
     * @param overtime 超时时间，单位毫秒
     * @return 命令输出，执行失败时为null
     */
    public static String execCommand(String podName,String input,long overtime) {

        if (StringUtils.isBlank(podName) || StringUtils.isBlank(input)) {
            logger.debug("command is blank",new RuntimeException());
            return null;
        }
        String namespace = SystemSetting.getProperty("env.container.namespace");
        String output = null;
        PersistentExecSessionPool sessionPool = null;
        PersistentExecSession session = null;
        try {
            if(execSessionPools.containsKey(podName)){
               sessionPool = execSessionPools.get(podName);
            }else{
                // A second lookup under the class lock means that when two threads see no pool for
                // the same pod, only one of them creates and stores it.
                synchronized (ExecSessionPoolManager.class) {
                    sessionPool = execSessionPools.get(podName);
                    if (sessionPool == null) {
                        sessionPool = new PersistentExecSessionPool(namespace, podName, 5, 2);
                        execSessionPools.put(podName,sessionPool);
                    }
                }
            }
            session = sessionPool.borrowSession();
            output = session.executeCommand(input,overtime);
        } catch (Exception e){
           logger.error("执行kubectl异常",e);
        }finally {
            // session stays null when borrowing itself failed, so nothing is returned to the pool
            // in that case.
            if (sessionPool != null && session != null) {
                sessionPool.returnSession(session);
            }
        }
        return output;
    }

}
