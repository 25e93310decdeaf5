/*
 * Answers every HTTP request with an empty 200 OK whose Content-Length is 0, using the request's
 * protocol version and ignoring its content.
 */
package torbedex.server.support;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import torbedex.server.IWebHttp;

/**
 * 丢弃http请求处理类
 */
public class DumpWebHttp implements IWebHttp {
    @Override
    public void onService(ChannelHandlerContext ctx, FullHttpRequest httpRequest) {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(httpRequest.getProtocolVersion(),HttpResponseStatus.OK);
        HttpHeaders.setContentLength(response,0);
        ctx.channel().writeAndFlush(response);
    }
}
