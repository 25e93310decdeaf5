/*
 * Handles one connection's HTTP traffic and routes each request into one of three flows, chosen
 * from its head: a WebSocket upgrade, a multipart upload, or a plain request whose body is
 * buffered. handleHttpRequest picks the flow and stores its per-request state in fields.
 * handleHttpContent feeds each chunk to that flow, and on the last chunk it completes the
 * handshake, finishes the upload or calls onService, then clears the state. After a handshake,
 * frames go to handleWebSocketFrame, while channel close, exceptions and idle events clean up or
 * notify whichever of those fields is set.
 */
package torbedex.server;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerHandler extends SimpleChannelInboundHandler<Object> {

	private static final Logger log = LoggerFactory.getLogger(HttpServerHandler.class);
	/**
	 * Pattern for the HTTP Date header; setDateHeader pairs it with the US locale and the GMT
	 * zone.
	 */
	protected static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	protected static final String HTTP_DATE_GMT_TIMEZONE = "GMT";

	private RequestDispatcher requestDispatcher;
	
	/**
	 * Set from a multipart head until the last chunk or an error ends the upload; decoder is used
	 * only for form-data and directFileUpload only for multipart/raw.
	 */
	private IWebUpload webUpload;
	private HttpPostRequestDecoder decoder;
	private FileUpload directFileUpload;
	/**
	 * handshaker and webSocket stay set for the life of an upgraded connection, because later
	 * frames and the close listener rely on them.
	 */
	private WebSocketServerHandshaker handshaker;
	private IWebSocket webSocket = null;
	/**
	 * Records whether the server side triggered the close; the close listener reads it to choose
	 * IWebSocket.Type.Server or Client.
	 */
	private boolean isServerAction = false;
	
	private IWebHttp webHttp;

	private IHttpHandler handler;
	/**
	 * Kept from the head so that later chunks, sendError and exceptionCaught can all refer to the
	 * request.
	 */
	private HttpRequest httpRequest;
	
	/**
	 * Created lazily on the first chunk; released after the last chunk, on an oversize body, or
	 * when the channel goes inactive.
	 */
	private CompositeByteBuf httpBody;

	/**
	 * 0 means no limit, since the check only applies when the value is greater than 0.
	 */
	private int maxBodySize = 0;
	
	/**
	 * Running total of plain-body bytes for the current request, reset to 0 after the last chunk.
	 */
	private int bodySize;
	
	public HttpServerHandler(RequestDispatcher requestDispatcher) {
		this.requestDispatcher = requestDispatcher;	
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		log.debug("receive message:{},{}",msg.getClass(),ctx.channel().remoteAddress());
		// The codec delivers the head as a DefaultHttpRequest followed by HttpContent chunks
		// ending in a LastHttpContent; a message matching none of these types is ignored.
		if (msg instanceof DefaultHttpRequest) {
			handleHttpRequest(ctx,(HttpRequest) msg);
		} else if (msg instanceof HttpContent) {
			handleHttpContent(ctx,(HttpContent) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx,(WebSocketFrame) msg);
		}
	}
	
	private void handleHttpRequest(ChannelHandlerContext ctx,HttpRequest httpRequest) throws Exception {
		// Stored before the decode check so that the error response, and any chunks that follow,
		// work with this request.
		this.httpRequest = httpRequest;
		if (!httpRequest.getDecoderResult().isSuccess()) {
			sendError(ctx,httpRequest,HttpResponseStatus.BAD_REQUEST,true);
			return;
		}
				
		String url = httpRequest.getUri();
		// Query and fragment are cut so that only the path is used for routing, e.g.
		// "/api/x?id=1#top" becomes "/api/x"; a '?' at index 0 is not cut because the test is > 0.
		if( url.indexOf("?")>0 ) {
			url = url.substring(0,url.indexOf("?"));
		}
		if( url.indexOf("#")>0 ) {
			url = url.substring(0,url.indexOf("#"));
		}
		// An illegal path makes new URI throw URISyntaxException, which Netty passes to
		// exceptionCaught.
		URI uri = new URI(url);
		String contextPath = uri.getPath();
		
		// A null handler means no route matched, and the request gets a 404 followed by a close.
		handler = requestDispatcher.findHandlerByUrl(ctx,contextPath, httpRequest);
		if( handler == null ) {
			sendError(ctx,httpRequest,HttpResponseStatus.NOT_FOUND,true);
			return;
		}
		// The body limit is taken per request from whichever handler was chosen.
		this.maxBodySize = handler.getMaxBodySize();
		log.debug("handler:{},{},{},{},{}",httpRequest.getMethod(),contextPath,handler,maxBodySize,ctx.channel().remoteAddress());
		
		// Checked before the content type, so an upgrade request never takes the upload or plain
		// path.
		if( isWebSocketRequest(httpRequest) ) {
			if( !handler.isWebSocketSupported() ) {
				log.error("isWebSocketSupported is false");
				sendError(ctx,httpRequest,HttpResponseStatus.BAD_REQUEST,true);
				return;
			}
			webSocket = handler.handleWebSocketConnect(ctx, httpRequest);
			if( webSocket==null ) {
				log.warn("can't creat websocket for request:{}",httpRequest.getUri());
				WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
				return;
			}
			// The location is the Host header plus the raw URI. The handshake itself waits for the
			// last chunk, when the request is complete.
			String webSocketLocation = "ws://" + httpRequest.headers().get(HttpHeaders.Names.HOST) + httpRequest.getUri();
			// null means no subprotocols, and false means no extensions are allowed.
			final WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(webSocketLocation,null, false);
			handshaker = wsFactory.newHandshaker(httpRequest);
			// No handshaker matches the version the client asked for, so the client receives an
			// unsupported-version response.
			if (handshaker == null) {
				WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
			}
			// webUpload and webHttp stay null, so the last chunk takes the handshake branch.
			return;
		}
		
		String contentType = httpRequest.headers().get(HttpHeaders.Names.CONTENT_TYPE);
		// Prefix matching ignores case and any parameters such as the boundary.
		if( contentType != null && (contentType.toLowerCase().startsWith("multipart/form-data") || contentType.toLowerCase().startsWith("multipart/raw") ) ) {
			if( !handler.isMultipartSupported() ) {
				log.error("isMultipartSupported is false");
				sendError(ctx,httpRequest,HttpResponseStatus.BAD_REQUEST,true);
				return;
			}
			log.debug("handleMultipartRequest:{},{}",httpRequest.getUri(),ctx.channel().remoteAddress());
			webUpload = handler.handleMultipartRequest(ctx, httpRequest);
			if( webUpload==null ) {
				log.warn("can't creat webUpload for request:{}",httpRequest.getUri());
				sendError(ctx,httpRequest,HttpResponseStatus.BAD_REQUEST,true);
				return;
			}
			
			if( contentType.toLowerCase().startsWith("multipart/form-data") ) {
				try {
					log.debug("handler multipart form data");
		            // WebUploadDataFactory makes the decoder create its fields and files through
		            // webUpload.
		            HttpDataFactory factory = new WebUploadDataFactory(webUpload);
		            decoder = new HttpPostRequestDecoder(factory, httpRequest);  
		            
				} catch (HttpPostRequestDecoder.ErrorDataDecoderException e) {
					// Both decoder exceptions end the request with a 400 and a close.
					log.error("ErrorDataDecoderException",e);
					sendError(ctx,httpRequest,HttpResponseStatus.BAD_REQUEST,true);
					return;
				} catch (HttpPostRequestDecoder.IncompatibleDataDecoderException e) {
					log.error("ErrorDataDecoderException",e);
					sendError(ctx,httpRequest,HttpResponseStatus.BAD_REQUEST,true);
					return;
				}
			}else if( contentType.toLowerCase().startsWith("multipart/raw") ) { //使用直接文件上传
				HttpHeaders headers = httpRequest.headers();
				// A raw upload takes its metadata from custom headers: fileSize must be present
				// and numeric or parseLong throws, while filePos is optional and defaults to 0.
				String filename =  headers.get("fileName");
				long filesize = Long.parseLong(headers.get("fileSize"));
				long filePos = 0;
				if( headers.get("filePos") != null ) {
					filePos = Long.parseLong(headers.get("filePos"));
				}
				// The returned FileUpload receives the body bytes chunk by chunk in
				// handleHttpContent, under the fixed field name "file" with "raw" as its transfer
				// encoding.
				directFileUpload = webUpload.onFile("file",filename,contentType,"raw",Charset.defaultCharset(),filesize,filePos);
			}
			
			return;
		}
		
		// For a plain request, the returned object receives the full request once the whole body
		// has been buffered.
		webHttp = handler.handleHttpRequest(ctx,httpRequest);
		if( webHttp == null ) {
			log.warn("can't creat webHttp for request:{}",httpRequest.getUri());
			sendError(ctx,httpRequest,HttpResponseStatus.BAD_REQUEST,true);
			return;
		}
		log.debug("wait next message to continue");
	}
	
	private void handleHttpContent(ChannelHandlerContext ctx,HttpContent chunk) {
		if( httpBody == null ) {
			// The buffer is created on every path, including uploads and handshakes, and is
			// released in the finally below.
			httpBody = Unpooled.compositeBuffer(1024);
		}
		
		if( decoder != null  ) {
			try {
				// offer parses the chunk; the loop below then drains every part completed so far.
				decoder.offer(chunk);
			} catch (HttpPostRequestDecoder.ErrorDataDecoderException e) {
				decoder.destroy();
				decoder = null;
				webUpload.onError(e.getMessage(),"IO_BROKEN");
				// The request is over for the upload: chunks still in flight don't finish it.
				webUpload = null;
				log.error("ErrorDataDecoderException",e);
				sendError(ctx,httpRequest,HttpResponseStatus.INTERNAL_SERVER_ERROR,true);
				return;
			}
			try {
				// Once the decoder has reached the end, hasNext throws EndOfDataDecoderException,
				// which the catch below absorbs.
				while (decoder.hasNext()) {
					InterfaceHttpData data = decoder.next();
					if (data != null) {
						try {
							if( data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
								Attribute attribute = (Attribute) data;
								String value = null;
								try {
									// If reading fails, value stays null and onField is still
									// called with null.
									value = attribute.getValue();
								} catch (IOException e) {
									log.error("decode attribute error",e);
								}
								webUpload.onField(attribute.getName(), value);
							}else if( data.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload) {
								FileUpload fileUpload = (FileUpload) data;
								if (!fileUpload.isCompleted()) {
									log.warn("decode uploadfile failed");
								}
							}
						} finally {
							// Each part is released after use, whatever its type.
							data.release();
						}
					}
				}
			} catch (HttpPostRequestDecoder.EndOfDataDecoderException e) {
				// no more data in this chunk
			}
		}else if( directFileUpload != null ) {
			try {
				// The bytes are copied because the chunk is released once channelRead0 returns;
				// the flag marks the final piece. After an IOException the last-chunk branch below
				// still runs.
				directFileUpload.addContent(chunk.content().copy(),(chunk instanceof LastHttpContent));
			} catch (IOException e) {
				webUpload.onError(e.getMessage(),"IO_BROKEN");
			}
		}else {
			// Bytes are counted before the check, so with maxBodySize 1000 and two 600-byte chunks
			// the second brings the total to 1200 > 1000, and the request gets a 413.
			bodySize += chunk.content().readableBytes();
			if( maxBodySize > 0 && bodySize > maxBodySize ) { //超出了设定的最大提交体长度
				httpBody.release();
				httpBody = null;
				sendError(ctx,httpRequest,HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE,true);
				return;
			}
				
			if( chunk.content().isReadable() ) { //可读写才加进去
				// SimpleChannelInboundHandler releases the chunk after channelRead0, so retain
				// keeps its content alive inside the composite until httpBody is released.
				chunk.retain();
				httpBody.addComponent(chunk.content());
				// addComponent without the increase flag leaves writerIndex unchanged, so it is
				// advanced by hand to make the added bytes readable.
				httpBody.writerIndex(httpBody.writerIndex() + chunk.content().readableBytes());
			}
		}
		
		// The last chunk ends the request: at most one branch below finishes it, and the finally
		// clears the per-request state whichever branch ran.
		if (chunk instanceof LastHttpContent) {
			LastHttpContent trailer = (LastHttpContent) chunk;
			try {
				if( handshaker != null ) { //websocket
					// The handshaker needs a full request, so the head, the buffered body and the
					// trailing headers are merged into one.
					DefaultFullHttpRequest fullHttpRequest = new DefaultFullHttpRequest(httpRequest.getProtocolVersion(), httpRequest.getMethod(), httpRequest.getUri(),httpBody);
					fullHttpRequest.headers().set(httpRequest.headers());
					fullHttpRequest.headers().add(trailer.trailingHeaders());
					handshaker.handshake(ctx.channel(),fullHttpRequest);
					webSocket.onConnect(ctx.channel());
					// onDisconnect runs when the channel closes, reporting Server or Client
					// according to isServerAction at that moment.
					ctx.channel().closeFuture().addListener(new GenericFutureListener<ChannelFuture>() {
						@Override
						public void operationComplete(ChannelFuture future) throws Exception {
							webSocket.onDisconnect(isServerAction?IWebSocket.Type.Server:IWebSocket.Type.Client);
						}
					});
					// The finally still runs, but handshaker and webSocket are left set for the
					// frames that follow.
					return;
				}
				
				if( webUpload != null ) {
					webUpload.onFinish();
					// directFileUpload already received its final flag with this chunk; destroying
					// the decoder frees its remaining data.
					if( decoder != null ) {
						decoder.destroy();
						decoder = null;
					} 
					return;
				}
				
				// Nothing is left to finish, for example after a failed form decode cleared the
				// upload.
				if ( webHttp == null) {
					return;
				}
				DefaultFullHttpRequest fullHttpRequest = new DefaultFullHttpRequest(httpRequest.getProtocolVersion(), httpRequest.getMethod(), httpRequest.getUri(),httpBody);
				fullHttpRequest.headers().add(httpRequest.headers());
	
				// The finally releases httpBody as soon as onService returns, so an implementation
				// that keeps the content past the call must retain it.
				webHttp.onService(ctx,fullHttpRequest);
			}finally {
				if( httpBody != null ) {
					httpBody.release();
					httpBody = null;
				}
				// Reset so that the next request on a keep-alive connection starts counting from
				// zero.
				bodySize = 0;
				webUpload = null;
				directFileUpload = null;
				webHttp = null;
			}
			return;
		}
	}

	private boolean isWebSocketRequest(HttpRequest request) {
		HttpHeaders headers = request.headers();
		
		boolean webSocket = false;
		// For example, "Upgrade: WebSocket" with "Connection: keep-alive, Upgrade" gives true,
		// with "Connection: close" gives false, and with no Connection header gives true.
		String upgrade = headers.get(HttpHeaders.Names.UPGRADE);
		if (upgrade != null) {
			if (upgrade.equalsIgnoreCase(HttpHeaders.Values.WEBSOCKET)) {
				webSocket = true;
			}
		}
		// Upgrade: websocket decides; a Connection header without the upgrade token overrules it.
		String connection = headers.get(HttpHeaders.Names.CONNECTION);
		if (connection != null) {
			if (!connection.toLowerCase().contains(HttpHeaders.Values.UPGRADE.toLowerCase())) {
				webSocket = false;
			}
		}

		return webSocket;
	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
		if (frame instanceof CloseWebSocketFrame) {
			webSocket.onDisconnect(IWebSocket.Type.Client);	
			// The frame is retained because handshaker.close writes it back, while
			// SimpleChannelInboundHandler releases the original after channelRead0.
			handshaker.close(ctx.channel(), (CloseWebSocketFrame)frame.retain());
			return;
		}
		if (frame instanceof PingWebSocketFrame) {
			// The ping payload is retained and echoed back in the pong, for the same release
			// reason.
			ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
			return;
		}

		if( frame instanceof PongWebSocketFrame ) {
			log.debug("WebSocket received pong");
		}else if ((frame instanceof BinaryWebSocketFrame) || (frame instanceof TextWebSocketFrame)) {
			
			// A non-null frame returned by onMessage is sent back as the reply; unknown frame
			// types throw, and Netty then calls exceptionCaught.
			WebSocketFrame response = webSocket.onMessage(frame);
			if (response != null) {
				ctx.writeAndFlush(response);
			}
		} else {
			throw new UnsupportedOperationException(String.format("%s frame types not supported", frame.getClass().getName()));
		}
	}
	

	protected void setDateHeader(HttpResponse response) {
		// A new formatter on each call means no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));

		Calendar time = new GregorianCalendar();
		response.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));
	}

	protected void sendError(ChannelHandlerContext ctx,HttpRequest request, HttpResponseStatus responseStatus,boolean closeChannel) {
		// Taken from the request's version and Connection header before anything is written.
		final boolean keepAlive = HttpHeaders.isKeepAlive(request);
		String errorHTML = "<html><head><title>ERROR</title></head><body bgcolor=\"white\"><center><h1>ERROR</h1></center><hr><center>jWebServer</center></body></html>";

		// Both "ERROR" placeholders are replaced, so a 404 puts "404 Not Found" in both the title
		// and the heading.
		errorHTML = errorHTML.replaceAll("ERROR", responseStatus.code() + " " + responseStatus.reasonPhrase());

		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, responseStatus);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");

		ByteBuf buf = Unpooled.copiedBuffer(errorHTML, CharsetUtil.UTF_8);
		response.content().writeBytes(buf);

		setDateHeader(response);

		response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, String.valueOf(response.content().readableBytes()));
		buf.release();

		// Connection: keep-alive is set only when the caller does not ask for a close; every call
		// in this class passes true, so the header is never set here.
		if (!closeChannel && keepAlive && response.headers().get(HttpHeaders.Names.CONTENT_LENGTH) != null) {
			response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
		}

		ctx.channel().writeAndFlush(response);
		// The close listener is attached to the empty last content written after the response, so
		// the channel closes only after both writes.
		ChannelFuture lastContentFuture =  ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
        if (!keepAlive || closeChannel) {
        	lastContentFuture.addListener(ChannelFutureListener.CLOSE);
        }

	}

	/**
	 * A body cut off by the client never gets its last chunk, so its buffers are freed and the
	 * upload is told here.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if( httpBody != null ) {
			httpBody.release();
			httpBody = null;
		}
		// Destroying the decoder frees any parts it still holds.
		if( decoder != null ) {
			decoder.destroy();
			decoder = null;
		}
		if( webUpload != null ) {
			webUpload.onError("connection closed","NETWORK_BROKEN_CLIENT");
		}
		super.channelInactive(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {  
		try {
			// A peer reset is recognized by its message text and treated as a client-side close,
			// with no logging and no reply.
			if( cause != null && cause.getMessage()!=null && cause.getMessage().indexOf("Connection reset by peer")>=0 ) { //client broken				
				isServerAction = false;
				return;
			}
			log.error("error",cause);
			log.error("exceptionCaught error:{},{},{}",httpRequest.getUri(),ctx.channel().remoteAddress(),cause);
			
			if( ctx.channel() != null && ctx.channel().isOpen() && ctx.channel().isWritable() ){
				// A channel that can still be written gets a 500 and is closed, and isServerAction
				// makes the close listener report Server.
				sendError(ctx, httpRequest,HttpResponseStatus.INTERNAL_SERVER_ERROR,true);
				isServerAction = true;
				if( webUpload != null ) {
					webUpload.onError(cause.getMessage(), "NETWORK_BROKEN_SERVER");
				}
			}else {
				// Otherwise the channel is closed directly and the break is reported as coming
				// from the client.
				ctx.channel().close();
				isServerAction = false;
				if( webUpload != null ) {
					webUpload.onError(cause.getMessage(), "NETWORK_BROKEN_CLIENT");
				}
			}
		}catch(Exception e) {
			// Any failure while reporting still closes the channel.
			log.error("exceptionCaught error", e);
			ctx.channel().close();
		}
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		try {
			if (evt instanceof IdleStateEvent) {
				IdleStateEvent e = (IdleStateEvent) evt;
				// Only WebSocket connections get a ping after 60 seconds of read or write
				// idleness.
				if( (e.state() == IdleState.READER_IDLE || e.state() == IdleState.WRITER_IDLE ) && webSocket != null ) {
					log.debug("read or write timeout {},check websocket connection",ctx.channel().toString());
					ctx.writeAndFlush(new PingWebSocketFrame());
				}
			}
			
			// The event is still passed on to the rest of the pipeline.
			super.userEventTriggered(ctx, evt);
		} catch (Exception e) {
			ctx.channel().close();
		}
		
	}
}
