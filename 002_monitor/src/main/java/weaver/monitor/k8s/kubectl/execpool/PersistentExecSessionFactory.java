/*
 * Tells the commons-pool2 generic pool how to make, wrap, check and dispose of
 * PersistentExecSession objects for one fixed namespace and pod.
 */
package weaver.monitor.k8s.kubectl.execpool;

import java.io.IOException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class PersistentExecSessionFactory extends BasePooledObjectFactory<PersistentExecSession> {

    private final String namespace;
    private final String podName;

    public PersistentExecSessionFactory(String namespace,String podName) {
        this.namespace = namespace;
        this.podName = podName;
    }

    @Override
    public PersistentExecSession create() throws IOException {
        return new PersistentExecSession(namespace,podName);
    }

    @Override
    public PooledObject<PersistentExecSession> wrap(PersistentExecSession session) {
        return new DefaultPooledObject<>(session);
    }

    /**
     * The pool enables testOnBorrow, so this runs on every borrow. A session that is busy or whose
     * process has exited fails here and is destroyed.
     */
    @Override
    public boolean validateObject(PooledObject<PersistentExecSession> pooledObject) {
        PersistentExecSession session = pooledObject.getObject();
        return session.isIdle() && session.isAlive(); // Check if session is idle and alive
    }

    /**
     * Closing destroys the kubectl process and its streams.
     */
    @Override
    public void destroyObject(PooledObject<PersistentExecSession> pooledObject) {
        PersistentExecSession session = pooledObject.getObject();
        session.close();
    }
}
