/*
 * Echoes WebSocket text messages back in upper case and logs connection events. The channel is
 * kept from onConnect until onDisconnect, and isActive reports whether one is held. Non-text
 * frames get no reply, writeMessage only logs, setContext ignores its data and isAccept refuses
 * every key.
 */
package torbedex.server.support;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import torbedex.server.IWebSocket;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <p>
 * 一个简单的WebSocket的处理类
 * </p>
 */
public class DumpWebSocket implements IWebSocket {
    private static final Logger log = LoggerFactory.getLogger(DumpWebSocket.class);
    private Channel channel;

    @Override
    public void onConnect(Channel channel) {
        this.channel=channel;
        log.info("onConnect");
    }

    @Override
    public void onDisconnect(Type type) {
        this.channel=null;
        log.info("onDisconnect");
    }

    @Override
    public WebSocketFrame onMessage(WebSocketFrame frame) {
        if (frame instanceof TextWebSocketFrame) {
            String request = ((TextWebSocketFrame) frame).text();
            log.info("receive message:{}",request);
            // Example: the text hello yields a reply frame holding HELLO.
            return new TextWebSocketFrame(request.toUpperCase());
        }
        return null;
    }

    @Override
    public void writeMessage(WebSocketFrame frame) {
        log.info("write message:{}",frame);
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public boolean isActive() {
        return channel!=null;
    }

    @Override
    public void setContext(JSONObject data) {}

    @Override
    public boolean isAccept(String key, Object value) {
        return false;
    }
}
