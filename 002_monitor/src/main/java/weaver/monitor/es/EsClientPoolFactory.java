/*
 * Supplies the Elasticsearch clients held by ElasticSearchPoolUtil's pool. Connection settings
 * live in static fields that init overwrites, and makeObject reads them each time it builds a
 * client, always through EsClientFactory's HTTP-with-credentials method. init must therefore run
 * before clients are borrowed, and clients built earlier keep their old settings. destroyObject
 * closes a client the pool discards, and the remaining hooks only log or accept the object.
 */
package weaver.monitor.es;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.log.Logger;

/**
 * ES客户端连接池工厂
 */
public class EsClientPoolFactory implements PooledObjectFactory<RestHighLevelClient> {



    /**
     * Empty by default; ElasticSearchPoolUtil.getClient returns null as long as it stays empty.
     */
    public static String  ES_IP = "";
    public static int ES_PORT = 9200;
    public static String userName = "";
    public static String password = "";
    private Logger log = Logger.getLogger(this.getClass());

    public static void init(String esIp, Integer esPort, String un, String pw){
        ES_IP = esIp;
        // esPort is unboxed here, so a null port throws NullPointerException after ES_IP is set
        // but before userName and password are.
        ES_PORT = esPort;
        userName = un;
        password = pw;

    }


    public EsClientPoolFactory(){
    }

    @Override
    public void activateObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
        //被激活时调用这个方法
        log.debug("activateObject");
    }


    @Override
    public void destroyObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
        //资源销毁前调用这个方法，一般用来关闭方法
        try{
            RestHighLevelClient highLevelClient = (RestHighLevelClient)pooledObject.getObject();
            // Close errors are logged and swallowed, so the pool can still drop the object.
            highLevelClient.close();
        } catch(Throwable t){
            log.error("销毁es连接池中的连接异常！", t);
        }
    }


    @Override
    public PooledObject<RestHighLevelClient> makeObject() {
        //创建新的实例，并封装为PooledObject（一般使用DefaultPooledObject）
        RestHighLevelClient esClient = null;
        try {
            EsClientFactory factory = new EsClientFactory(ES_IP,ES_PORT,userName,password);
            esClient = factory.connEsClusterByHttpWithCredentials();
        } catch (Throwable e) {
            // Any failure becomes an IllegalStateException, which borrowObject passes on to the
            // caller of ElasticSearchPoolUtil.getClient.
            log.error("es连接错误，请检查配置", e.getMessage());
            throw new IllegalStateException("es连接错误，请检查配置", e);
        }
        return new DefaultPooledObject<RestHighLevelClient>(esClient);
    }


    @Override
    public void passivateObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
        //返回对象池后调用此方法
        log.debug("passivateObject");
    }


    /**
     * Always true, so validation never rejects a client, even one whose cluster cannot be reached.
     */
    @Override
    public boolean validateObject(PooledObject<RestHighLevelClient> pooledObject) {
        //确保从池中取出或归还池的对象是有效的
        return true;
    }
}
