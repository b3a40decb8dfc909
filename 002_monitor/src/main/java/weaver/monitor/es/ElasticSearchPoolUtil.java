/*
 * Keeps one process-wide pool of Elasticsearch high-level clients and lends them out through
 * static methods. The static block sets up the pool: at most 8 clients, up to 8 idle, a minimum
 * idle of 1, the most recently returned client handed out first, and callers blocked when every
 * client is lent. EsClientPoolFactory creates the clients. Each getClient call should be paired
 * with returnClient.
 */
package weaver.monitor.es;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.log.Logger;

public class ElasticSearchPoolUtil {



    private static int maxTotal = 8;
    private static int maxIdle = 8;
    private static int minIdle = 1;
    private static Logger log = Logger.getLogger(ElasticSearchPoolUtil.class);

    private static GenericObjectPoolConfig poolConfig;

    private static EsClientPoolFactory esClientPoolFactory ;
    private static GenericObjectPool<RestHighLevelClient> clientPool ;

    static {
        poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxTotal(maxTotal);
        poolConfig.setMaxIdle(maxIdle);
        poolConfig.setMinIdle(minIdle);
        poolConfig.setLifo(true);
        poolConfig.setBlockWhenExhausted(true);
        // Clients are not validated on borrow or return, and EsClientPoolFactory.validateObject
        // would accept them anyway.
        poolConfig.setTestOnBorrow(false);
        poolConfig.setTestOnReturn(false);
        poolConfig.setJmxEnabled(false);

        esClientPoolFactory = new EsClientPoolFactory();
        clientPool = new GenericObjectPool<RestHighLevelClient>(esClientPoolFactory, poolConfig);

    }





    public static RestHighLevelClient getClient() throws Exception {
        try{


            // While ES_IP is empty (its default until EsClientPoolFactory.init sets it), this
            // returns null instead of a pooled client.
            if(StringUtils.isEmpty(EsClientPoolFactory.ES_IP)) {
                return null;
            }

            // Blocks while all 8 clients are lent, since blockWhenExhausted is set and no maximum
            // wait is configured here.
            RestHighLevelClient esclient = clientPool.borrowObject();
            return esclient;
        } catch(Throwable t){
            log.error("从连接池中获取es连接异常", t);
            throw t;
        }
    }



    /**
     * 归还资源
     * @param client 链接
     */
    public static void returnClient(RestHighLevelClient client) {
        // A null client is ignored, so the null that getClient can return may be passed back
        // without a check.
        if(client == null){
            return;
        }

        clientPool.returnObject(client);
    }

}
