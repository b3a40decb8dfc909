/*
 * Builds the Netty server beans: a group with one accepting thread, a default-sized worker group,
 * a bootstrap that wires both to the channel initializer, and a fixed thread pool. Spring shuts
 * the groups down gracefully and stops the pool when the context closes.
 */
package weaver.monitor.netty.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * The beans of the agents' TCP channel: the bootstrap that NettyTcpServer binds, with
 * ObjectProtocolInitalizer as its child pipeline, and the executor the handlers hand work to.
 */
@Configuration
public class NettyServerConfig {

    @Bean(destroyMethod = "shutdownGracefully")
    public EventLoopGroup bossGroup() {
        return new NioEventLoopGroup(1);
    }

    @Bean(destroyMethod = "shutdownGracefully")
    public EventLoopGroup workerGroup() {
        return new NioEventLoopGroup();
    }

    @Bean
    public ServerBootstrap serverBootstrap(ObjectProtocolInitalizer initalizer) {
        // Because a @Configuration class is proxied, the calls to bossGroup() and workerGroup()
        // here return the container's singleton beans.
        return new ServerBootstrap()
                .group(bossGroup(), workerGroup())
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(initalizer);
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService nettyExecutor() {
        // The pool has twice the processor count in threads, e.g. 8 threads on 4 cores.
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }
}
