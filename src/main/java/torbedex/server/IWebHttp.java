/*
 * Receives a plain request once its whole body is buffered.
 */
package torbedex.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

public interface IWebHttp {
	void onService(ChannelHandlerContext ctx, FullHttpRequest request);
}
