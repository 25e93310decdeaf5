/*
 * Base class for request handlers that gives defaults for the IHttpHandler callbacks and shared
 * helpers for building responses. By default, plain requests get a DumpWebHttp and WebSocket
 * connects get a DumpWebSocket only when webSocketSupported is set. Multipart requests get null
 * and the maximum body size is 0, so subclasses override the callbacks they serve. The helpers set
 * the Date, caching, Last-Modified, Content-Type and Location headers, write a response or an HTML
 * error page ending with an empty last chunk, and find the client address.
 */
package torbedex.server.support;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.activation.MimetypesFileTypeMap;

import torbedex.server.IHttpHandler;
import torbedex.server.IWebHttp;
import torbedex.server.IWebSocket;
import torbedex.server.IWebUpload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHandler implements IHttpHandler {
	private static final Logger log = LoggerFactory.getLogger(AbstractHandler.class);
	/**
	 * Header that getIp checks first for the client address, before falling back to the socket
	 * address.
	 */
	private String ipHeader = "X-REAL-IP";
	
	protected static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	protected static final String HTTP_DATE_GMT_TIMEZONE = "GMT";
	/**
	 * Cache lifetime in seconds; setDateAndCacheHeaders writes Expires and Cache-Control only when
	 * this is above 0.
	 */
	protected int expires; //in seconds:3600 = 1H
	/**
	 * Loaded lazily from "/mime.types" on the classpath by the first setContentTypeHeader(File)
	 * call.
	 */
	protected MimetypesFileTypeMap mimeTypesMap;
	protected boolean webSocketSupported = false; //是否支持
	protected boolean multipartSupported = false;
	@Override
	public IWebHttp handleHttpRequest(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
		log.debug("handleRequest={}",request.getUri());
		return new DumpWebHttp();
	}
	
	@Override
	public IWebSocket handleWebSocketConnect(ChannelHandlerContext ctx, HttpRequest request) {
		log.debug("handleWebSocketConnect={}",request.getUri());
		if(webSocketSupported==false)return null;
		return new DumpWebSocket();
	}
	
	/**
	 * send Not Modified
	 * @param response
	 */
	protected void sendNotModified(HttpResponse response,Date lastModified) {
		response.setStatus(HttpResponseStatus.NOT_MODIFIED);
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
		// US locale and GMT zone give the English day and month names and zone that HTTP dates
		// use.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));
        response.headers().set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(lastModified));
	}
	
	protected void setDateAndCacheHeaders(HttpResponse response, File fileToCache) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));
		// Date header
		Calendar time = new GregorianCalendar();
		response.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));
		// Add cache headers
		if(this.getExpires()>0){
			// The calendar is advanced only after the Date header is written, so Expires lands
			// that many seconds after Date. With expires 3600, Expires is one hour later and
			// Cache-Control reads "private, max-age=3600".
			time.add(Calendar.SECOND, expires);
			response.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
			response.headers().set(HttpHeaders.Names.CACHE_CONTROL, "private, max-age=" + expires);
		}
		// Last-Modified comes from the file's timestamp; a file that does not exist reports 0,
		// which formats as the epoch.
		response.headers().set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(new Date(fileToCache.lastModified())));
	}

	protected void setContentTypeHeader(HttpResponse response, String contentType) {
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, contentType);
	}
	protected void setContentTypeHeader(HttpResponse response, File file) {
		if(mimeTypesMap==null){
			this.mimeTypesMap = new MimetypesFileTypeMap(this.getClass().getResourceAsStream("/mime.types"));
		}
		// The type is chosen from the file name's extension; extensions the table does not list
		// get MimetypesFileTypeMap's default, application/octet-stream.
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, mimeTypesMap.getContentType(file.getPath()));
	}
	
	protected void sendRedirect(HttpResponse response, String newUri) {
		// Only the Location header is set; the status stays whatever the response already carries.
		response.headers().set(HttpHeaders.Names.LOCATION, newUri);
	}
	protected void setDateHeader(HttpResponse response) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));
		Date date = new Date();
        response.headers().set("Date",dateFormatter.format(date));
	}
	
	protected void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
		boolean keepAlive = HttpHeaders.isKeepAlive(req);
		// Mark the connection keep-alive only when the length of the content is known.
		if (keepAlive && (res.headers().get(HttpHeaders.Names.CONTENT_LENGTH) != null)) {
			res.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
		}
		setDateHeader(res);
		// The response is written through the channel's whole pipeline, while the empty last chunk
		// is written from this handler's context toward the head.
		ctx.channel().writeAndFlush(res);
		// If keep-alive is off, close the connection once the content is fully written.
		ChannelFuture  lastContentFuture = ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
		if (!keepAlive) {
			lastContentFuture.addListener(ChannelFutureListener.CLOSE);
		}
	}
	
	protected void sendError(ChannelHandlerContext ctx, HttpRequest req,HttpResponseStatus responseStatus) {
		boolean keepAlive = HttpHeaders.isKeepAlive(req);
		String errorHTML = "<html><head><title>ERROR</title></head><body bgcolor=\"white\"><center><h1>ERROR</h1></center><hr><center>jWebServer</center></body></html>";
		// replaceAll swaps both "ERROR" placeholders, in the title and the heading, for the
		// status. NOT_FOUND, for example, gives "404 Not Found".
		errorHTML = errorHTML.replaceAll("ERROR", responseStatus.code()+" "+responseStatus.reasonPhrase());
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, responseStatus);
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
        ByteBuf buf = Unpooled.copiedBuffer(errorHTML, CharsetUtil.UTF_8);
        response.content().writeBytes(buf);
        setDateHeader(response);
        // Content-Length is the UTF-8 byte count of the page, read after the page is copied into
        // the response. The temporary buffer is then released, since its bytes already live in the
        // response content.
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH,String.valueOf(response.content().readableBytes()));
        buf.release();
		// Mark the connection keep-alive only when the length of the content is known.
		if (keepAlive && (response.headers().get(HttpHeaders.Names.CONTENT_LENGTH) != null)) {
			response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
		}
		ctx.channel().writeAndFlush(response);
		// If keep-alive is off, close the connection once the content is fully written.
		ChannelFuture  lastContentFuture = ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
		if (!keepAlive) {
			lastContentFuture.addListener(ChannelFutureListener.CLOSE);
		}
	}

	public int getExpires() {
		return expires;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}
	
	@Override
	public boolean isWebSocketSupported(){
		return webSocketSupported;
	}
	public void setWebSocketSupported(boolean webSocketSupported) {
		this.webSocketSupported = webSocketSupported;
	}

	@Override
	public int getMaxBodySize() {
		return 0;
	}

	@Override
	public IWebUpload handleMultipartRequest(ChannelHandlerContext ctx,
			HttpRequest request) throws Exception {
		return null;
	}

	@Override
	public boolean isMultipartSupported() {
		return multipartSupported;
	}

	public void setMultipartSupported(boolean multipartSupported) {
		this.multipartSupported = multipartSupported;
	}

	public String getIp(ChannelHandlerContext ctx, HttpHeaders headers) {
		// When the header named by ipHeader is present, its value is returned exactly as sent.
		// Otherwise the IP text comes from the channel's remote socket address.
		if (headers.get(ipHeader)!=null)
			return headers.get(ipHeader);
		else {
			InetSocketAddress remote = (InetSocketAddress) ctx.channel().remoteAddress();
			return remote.getAddress().getHostAddress();
		}
	}
}
