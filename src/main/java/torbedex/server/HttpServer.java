/*
 * Runs a Netty HTTP server on a configurable port, 8080 unless set otherwise. A boss event-loop
 * group accepts connections and a worker group serves them. Each accepted channel gets a pipeline
 * that ends in a new HttpServerHandler, and every handler shares the one RequestDispatcher. start
 * must run before stop, because stop shuts down the groups that start creates and computes uptime
 * from the time start recorded.
 */
package torbedex.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServer {
	private static final Logger log = LoggerFactory.getLogger(HttpServer.class);

	/**
	 * Read only when start binds, so setPort has an effect only if it is called before start.
	 */
	private int port = 8080;

	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	/**
	 * Handed to each HttpServerHandler when its channel is initialized, so replacing it through
	 * the setter affects only channels initialized afterwards.
	 */
	private RequestDispatcher requestDispatcher;

	/**
	 * Wall-clock milliseconds recorded once the bind succeeds; stop divides the elapsed time by
	 * 1000, so 125400 ms elapsed is logged as 125 seconds.
	 */
	private long runTime;
	
	public HttpServer(RequestDispatcher requestDispatcher) {
		this.requestDispatcher = requestDispatcher;
	}

	public void start() throws Exception {
		bossGroup = new NioEventLoopGroup();
		workerGroup = new NioEventLoopGroup();

		final ServerBootstrap serverBootstrap = new ServerBootstrap();
		// option settings apply to the listening socket (keepalive and a backlog of 4096 pending
		// connections), while childOption settings apply to each accepted connection (no Nagle
		// delay and pooled buffers).
		serverBootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childOption(ChannelOption.TCP_NODELAY, true)
				.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, 60000)
				.childOption(ChannelOption.SO_REUSEADDR, true)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
				.option(ChannelOption.SO_BACKLOG, 4096)
				.childHandler(new HttpServerInitializer());

		log.debug("serverBootstrap information:{}", serverBootstrap.toString());
		try {
			// sync blocks until the bind completes and rethrows a bind failure such as a port
			// already in use, which sends control into the catch.
			serverBootstrap.bind(port).sync();
		} catch (Exception e) {
			// Both groups are shut down before the exception is rethrown so that their threads
			// don't outlive the failed start; runTime stays unset.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			throw e;
		}
		runTime = System.currentTimeMillis();
		log.info("server started at port:{}",port);
	}

	public void stop() {
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
		log.info("server stop.time={} seconds", (System.currentTimeMillis() - runTime) / 1000);
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * An inner class so that each channel it initializes reads the outer requestDispatcher current
	 * at that moment.
	 */
	private class HttpServerInitializer extends ChannelInitializer<SocketChannel> {

		@Override
		public void initChannel(SocketChannel ch) throws Exception {
			ChannelPipeline pipeline = ch.pipeline();
			// Inbound data passes the handlers in the order they are added: the codec splits bytes
			// into a request head and content chunks, and these reach HttpServerHandler last,
			// which is a fresh instance per channel holding that connection's request state.
			pipeline.addLast("codec-http", new HttpServerCodec());
			pipeline.addLast("streamer", new ChunkedWriteHandler());
			// Fires an IdleStateEvent after 60 seconds with no reads or 60 seconds with no writes;
			// 0 turns off the all-idle check, and HttpServerHandler answers these events with a
			// WebSocket ping.
			pipeline.addLast("idleStateHandler",new IdleStateHandler(60, 60, 0));
			pipeline.addLast("handler", new HttpServerHandler(requestDispatcher));
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			log.error("HttpServerInitializer error", cause);
		}
	}

	public RequestDispatcher getRequestDispatcher() {
		return requestDispatcher;
	}

	public void setRequestDispatcher(RequestDispatcher requestDispatcher) {
		this.requestDispatcher = requestDispatcher;
	}
	
}
