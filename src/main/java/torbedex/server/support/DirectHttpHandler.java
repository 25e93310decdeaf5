/*
 * Handles plain HTTP requests directly, with WebSocket and multipart support switched off in init.
 * handleHttpRequest returns an IWebHttp whose onService routes each full request to onHttpService,
 * which sends POST to onPost and every other method to onGet. Both hooks do nothing here, so
 * subclasses override them to write responses.
 */
package torbedex.server.support;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import torbedex.server.IWebHttp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *  直接输出HTTP请求
 * </p>
 *  
 */
public class DirectHttpHandler extends AbstractHandler{
    private Logger log = LoggerFactory.getLogger(DirectHttpHandler.class);

    public void init() {
        webSocketSupported = false;
        multipartSupported = false;
    }

    @Override
    public IWebHttp handleHttpRequest(final ChannelHandlerContext ctx, HttpRequest request) throws Exception {
        return new IWebHttp(){
            @Override
            public void onService(ChannelHandlerContext ctx, FullHttpRequest httpRequest) {
                try {
                    DirectHttpHandler.this.onHttpService(ctx,httpRequest);
                } catch (Exception e) {
                    log.error("handleHttpRequest error",e);
                    // An exception from either hook is logged and answered with a 500 reply.
                    sendError(ctx, httpRequest,HttpResponseStatus.INTERNAL_SERVER_ERROR);
                }
            }
        };
    }

    protected void onHttpService(ChannelHandlerContext ctx, FullHttpRequest httpRequest) throws Exception {
        // GET, PUT, DELETE, HEAD and any other non-POST method all land in onGet.
        if(HttpMethod.POST.equals(httpRequest.getMethod())){
            onPost(ctx, httpRequest);
        }else{
            onGet(ctx, httpRequest);
        }
    }

    protected void onPost(ChannelHandlerContext ctx, FullHttpRequest httpRequest) throws Exception {}

    protected void onGet(ChannelHandlerContext ctx, FullHttpRequest httpRequest) throws Exception {}
}
