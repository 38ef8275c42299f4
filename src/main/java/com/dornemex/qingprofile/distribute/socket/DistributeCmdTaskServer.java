/*
 * Runs a Netty HTTP server for profiler command tasks on a daemon thread, so start returns before
 * the bind finishes and the passed ProfilerStartResult is filled in later on that thread. Requests
 * are decoded, aggregated into single messages of at most 512 KiB, and handed to
 * HttpServerInboundHandler. The bound channel is kept in a shared static field. stop closes that
 * channel, which ends the server thread's wait and shuts down its event loop group, and
 * isTaskServerStarted reads the same field.
 */
package com.dornemex.qingprofile.distribute.socket;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.model.ProfilerStartResult;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

public class DistributeCmdTaskServer {
	
	/**
	 * Volatile because the server thread writes it while other threads read or clear it in stop
	 * and isTaskServerStarted.
	 */
	private static volatile Channel serverChannel;
	
	public static void stop(){
		if(null != serverChannel){
			LogUtil.info("close  profiler task server:"+ProfilerManager.getLocalProfilerAddress());
			serverChannel.close();
			serverChannel = null;
		}
			
	}
	
	public static void start(final String  port, final  ProfilerStartResult  startResult){
		Thread startThread = new Thread(new Runnable() {
			@Override
			public void run() {
				EventLoopGroup group = new NioEventLoopGroup();
				ServerBootstrap boostrap = new ServerBootstrap();
				boostrap.group(group).channel(NioServerSocketChannel.class)
						.childHandler(new ChannelInitializer<SocketChannel>() {
							@Override
							public void initChannel(SocketChannel ch) throws Exception {
								ch.pipeline().addLast("decoder", new HttpRequestDecoder()).
										addLast("encoder", new HttpResponseEncoder()).
										addLast("aggregator", new HttpObjectAggregator(512 * 1024)).
										addLast("handler", new HttpServerInboundHandler());
							}
						})
						.option(ChannelOption.SO_BACKLOG, 128)
						.option(ChannelOption.SO_REUSEADDR, true)
						.childOption(ChannelOption.SO_KEEPALIVE, Boolean.TRUE);
				try {
					String ip = ProfilerManager.getLocalProfilerAddress();
					LogUtil.info("QProfiler->begin bind server task port:"+port);
					// A non-numeric port makes Integer.parseInt throw, and a port already in use
					// makes the bind fail; both land in the catch below and mark the start as
					// failed.
					ChannelFuture server = boostrap.bind(Integer.parseInt(port)).sync();
					serverChannel = server.channel();
					LogUtil.info("QProfiler->qing profiler task server started:"+ip);
					startResult.setStarted(true);
					// Blocks this thread until the channel is closed, for example by stop, which
					// keeps the event loop group alive while the server runs.
					serverChannel.closeFuture().sync();
				} catch (Exception e) {
					startResult.setStarted(false);
					startResult.setErr(e);
					LogUtil.error("QProfiler->start qing task http server error", e);
				}finally {
					// Runs after a normal close or a failed bind and releases the event loop
					// threads.
					group.shutdownGracefully();
				}
			}
		});
		
		// Daemon, so the blocked server thread does not keep the JVM from exiting.
		startThread.setDaemon(true);
		startThread.setName("Profiler-CmdTask-executer");
		startThread.start();
	}

	public static boolean isTaskServerStarted() {
		// Requires both a stored channel and an open one, so a channel that was closed some other
		// way reads as not started.
		return null != serverChannel && serverChannel.isOpen();
	}
}
