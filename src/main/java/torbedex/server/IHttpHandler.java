/*
 * Per-route contract used by HttpServerHandler: its flags and body limit decide which flow a
 * request takes, and each handle method returns the per-request callback object, or null to reject
 * the request.
 */
package torbedex.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

/**
 * 用于指定处理逻辑
 */
public interface IHttpHandler {

	boolean isWebSocketSupported();
	boolean isMultipartSupported();
	int getMaxBodySize();

	/**
	 * 处理普通http请求
	 */
	IWebHttp handleHttpRequest(ChannelHandlerContext ctx, HttpRequest httpRequest) throws Exception;

	/**
	 * 处理上传文件请求
	 */
	IWebUpload handleMultipartRequest(ChannelHandlerContext ctx, HttpRequest httpRequest) throws Exception;

	/**
	 * 处理WebSocket请求
	 */
	IWebSocket handleWebSocketConnect(ChannelHandlerContext ctx, HttpRequest httpRequest);

}
