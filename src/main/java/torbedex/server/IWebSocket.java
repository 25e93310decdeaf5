/*
 * Callbacks for one WebSocket connection: connect after the handshake, incoming messages whose
 * returned frame is sent back, and disconnect tagged with the closing side.
 */
package torbedex.server;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import org.json.JSONObject;

public interface IWebSocket {
	enum Type{Server,Client};
	void onConnect(Channel channel);
	void onDisconnect(Type type);
	WebSocketFrame onMessage(WebSocketFrame frame);
	
	void writeMessage(WebSocketFrame frame);
	
	Channel getChannel();
	boolean isActive();

	void setContext(JSONObject context);
	boolean isAccept(String eventName,Object data);
	
}
