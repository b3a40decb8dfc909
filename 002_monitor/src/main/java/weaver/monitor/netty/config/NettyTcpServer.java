/*
 * Spring component that binds the injected server bootstrap to the configured address and port
 * once the bean is built. start blocks until the bind completes, then raises Netty's leak
 * detection to its strictest level. A failed bind is logged and rethrown as an unchecked
 * exception, so context startup fails. On shutdown, and only under Windows, a new thread waits for
 * the bound channel to close.
 */
package weaver.monitor.netty.config;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.util.ResourceLeakDetector;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;

@Component
public class NettyTcpServer {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    /**
     * The address comes from the property server.tpc.address and the port from server.tcp.port.
     */
    @Value("${server.tpc.address}")
    private String listenAddress;

    @Value("${server.tcp.port}")
    private Integer listenPort;

    @Autowired
    @Qualifier("serverBootstrap")
    private ServerBootstrap bootstrap;

    /**
     * Set by start; stop reads its channel, so stop relies on start having succeeded.
     */
    private ChannelFuture channelFuture;

    @PostConstruct
    public void start() {
        logger.info("starting server ... ");

        try {
            channelFuture = bootstrap.bind(listenAddress, listenPort).sync();

            logger.info("netty server started at {} {}", listenAddress, listenPort);

            //PARANOID 偏执的  泄漏检查
            ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.PARANOID);

        } catch (Exception e) {

            logger.error("server could not start error" , e);

            throw  new RuntimeException("server could not start error" +e.getMessage());

        }
    }

    @PreDestroy
    public void stop() {
        /**
         * Windows环境中在新线程里等待channel关闭
         */
        if(SystemUtils.IS_OS_WINDOWS){
            new Thread(()->{
                try {
                    channelFuture.channel().closeFuture().sync();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }).start();

        }

    }



}
