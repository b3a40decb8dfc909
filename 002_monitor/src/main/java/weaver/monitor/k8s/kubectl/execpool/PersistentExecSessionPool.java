/*
 * Wraps a commons-pool2 GenericObjectPool of exec sessions for one pod. Borrowers block when every
 * session is lent out, and sessions are validated by the factory on each borrow.
 */
package weaver.monitor.k8s.kubectl.execpool;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class PersistentExecSessionPool {
    private final GenericObjectPool<PersistentExecSession> pool;

    public PersistentExecSessionPool(String namespace,String podName,int maxTotal,int minIdle) {
        GenericObjectPoolConfig<PersistentExecSession> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(maxTotal);
        config.setMinIdle(minIdle);
        // When maxTotal sessions are all lent out, borrowSession waits instead of failing. No wait
        // limit is set here, so the pool's default applies.
        config.setBlockWhenExhausted(true);
        config.setTestOnBorrow(true);

        PersistentExecSessionFactory factory = new PersistentExecSessionFactory(namespace,podName);
        this.pool = new GenericObjectPool<>(factory, config);
    }

    /**
     * Adds a second alive check after validation. A dead session is invalidated and exactly one
     * more borrow is tried, with no further retry.
     */
    public PersistentExecSession borrowSession() throws Exception {
        PersistentExecSession session = pool.borrowObject();
        if (!session.isAlive()) {
            pool.invalidateObject(session);
            session = pool.borrowObject(); // Get a new session if the current one is not alive
        }
        return session;
    }

    public void returnSession(PersistentExecSession session) {
        pool.returnObject(session);
    }

    public void destroy() {
        try {
            pool.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
