/*
 * Serves requests over HTTP and websocket through one overridable action pipeline and renders each
 * result as JSON, JSONP or XML. For HTTP, handleHttpRequest hands back an ActionWebHttp that
 * merges query and POST form parameters, picks an output format, calls the matching render method
 * and writes one full response. The JSON and XML renderers go through processDataAction, which
 * turns parameters into a JSONObject and runs preProcess, processAction (which calls doAction) and
 * postProcess, collecting the outcome in a JsonResponse. For websockets, handleWebSocketConnect
 * lazily creates the shared allChannels group and returns an ActionWebSocket, which registers its
 * channel on connect, answers each text frame with the same hook chain and feeds broadcast.
 * Subclasses supply behaviour by overriding doAction, preProcess, postProcess and the render
 * methods; by default doAction echoes the request.
 */
package torbedex.server.support;

import com.google.common.base.Objects;
import com.google.common.xml.XmlEscapers;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.group.ChannelGroupFutureListener;
import io.netty.channel.group.ChannelMatcher;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import torbedex.server.IWebHttp;
import torbedex.server.IWebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vms.common.util.ConvertUtil;
import vms.common.util.DateUtils;
import vms.common.util.ValidateUtil;
import vms.common.web.JsonResponse;

/**
 * 支持直接处理http request/response
 */
public class ActionHandler extends AbstractHandler {

	private static final Logger log = LoggerFactory.getLogger(ActionHandler.class);

	// JS回调函数名(可带命名空间,如 a.b.c)
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");

	/**
	 * Matched against the format parameter by exact, case-sensitive name, so "JSON" selects
	 * nothing.
	 */
	public enum RENDER_FORMAT {
		html,
		xml,
		json,
		xls;
	}

	// 参数format可接受的渲染类型
	protected RENDER_FORMAT[] acceptFormats = new RENDER_FORMAT[] { RENDER_FORMAT.html, RENDER_FORMAT.xml, RENDER_FORMAT.json, RENDER_FORMAT.xls };

	// 是否开启跨域支持 P3P=CP="CAO PSA OUR"
	protected boolean crossdomain = true;

	/**
	 * Used only when neither the format parameter, the headers nor the URI suffix chose a format;
	 * forceFormat still overrides it.
	 */
	protected RENDER_FORMAT defaultFormat = RENDER_FORMAT.json;

	// 是否固定使用某种格式
	protected RENDER_FORMAT forceFormat = null;

	// DATA生成的JSON时需要剔除掉的参数
	protected String[] excludeParamters = new String[] { "format", "data", "callback","externalIp" };

	// 已连接的websocket通道
	protected ChannelGroup allChannels;

	/**
	 * When true, toResponse returns the whole JsonResponse object; when false, it returns just the
	 * data message on success or the messages object on failure.
	 */
	protected boolean wrapResponse = true;

	/**
	 * Turns on websocket handling and turns off multipart parsing through flags inherited from
	 * AbstractHandler.
	 */
	public void init() {
		webSocketSupported = true;
		multipartSupported = false;
	}

	/**
	 * One instance is created per HTTP request by handleHttpRequest.
	 */
	private class ActionWebHttp implements IWebHttp {
		public void onService(ChannelHandlerContext ctx, FullHttpRequest httpRequest) {
			handleActionRequest(ctx, httpRequest);
		}

		private void handleActionRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
			DefaultFullHttpResponse response = generateHttpResponse(request);
			QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.getUri(), CharsetUtil.UTF_8);
			// QueryStringParams 以及Post parameters都作为请求参数
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			// Copied into a mutable HashMap so POST body parameters can be merged in afterwards.
			params.putAll(queryStringDecoder.parameters());

			// The body is treated as URL-encoded form data by prefixing a dummy path so
			// QueryStringDecoder parses it as a query string; putAll replaces whole value lists,
			// so ?a=1 with body a=2 yields a=[2].
			if (request.getMethod().equals(HttpMethod.POST) && request instanceof DefaultFullHttpRequest) {
				String body = ((DefaultFullHttpRequest) request).content().toString(CharsetUtil.UTF_8);
				queryStringDecoder = new QueryStringDecoder("/fake?" + body, CharsetUtil.UTF_8);
				Map<String, List<String>> bodyParams = queryStringDecoder.parameters();
				params.putAll(bodyParams);
			}

			HttpHeaders headers = request.headers();

			// With no format parameter the checks run in order Flash user agent, JSON Accept
			// header, then a callback starting with "jQuery"; a later match overwrites an earlier
			// one. Because the test is indexOf > 0, "Flash" at the very start of the user agent
			// does not count.
			String format = getStringParameter("format", params);
			RENDER_FORMAT renderFormat = null;
			if (format == null) {
				String userAgent = getHttpHeader("User-Agent", headers);
				if (userAgent != null && userAgent.indexOf("Flash") > 0) {
					renderFormat = RENDER_FORMAT.xml;
				}

				String accept = getHttpHeader("Accept", headers);
				if (accept != null && accept.indexOf("application/json") >= 0) {
					renderFormat = RENDER_FORMAT.json;
				}

				String callback = getStringParameter("callback", params);
				if (callback != null && callback.indexOf("jQuery") == 0) {
					renderFormat = RENDER_FORMAT.json;
				}
			} else {
				// An unrecognised or unaccepted format value leaves renderFormat null, so the URI
				// suffix decides next.
				for (RENDER_FORMAT f : acceptFormats) {
					if (f.name().equals(format)) {
						renderFormat = f;
					}
				}
			}
			String uri = request.getUri();

			// Query string and fragment are cut off so the suffix test and the render methods see
			// only the path; the > 0 test leaves a '?' or '#' at index 0 in place.
			if (uri.indexOf("?") > 0) {
				uri = uri.substring(0, uri.indexOf("?"));
			}
			if (uri.indexOf("#") > 0) {
				uri = uri.substring(0, uri.indexOf("#"));
			}

			if (renderFormat == null) {
				// Only the exact suffix ".htm" matches, so a path ending in ".html" falls through
				// to defaultFormat.
				if (uri.endsWith(".htm")) {
					renderFormat = RENDER_FORMAT.html;
				} else if (uri.endsWith(".json")) {
					renderFormat = RENDER_FORMAT.json;
				} else if (uri.endsWith(".xml")) {
					renderFormat = RENDER_FORMAT.xml;
				}
			}

			if (renderFormat == null) {
				renderFormat = defaultFormat;
			}

			// Applied last, so it overrides even an explicit format parameter.
			if (forceFormat != null) {
				renderFormat = forceFormat;
			}

			String responseContent = null;
			if (renderFormat == RENDER_FORMAT.html) {
				responseContent = renderHTMLView(uri, params, request, response, ctx);
			} else if (renderFormat == RENDER_FORMAT.xml) {
				responseContent = renderXMLView(uri, params, request, response, ctx);
			} else if (renderFormat == RENDER_FORMAT.json) {
				responseContent = renderJSONView(uri, params, request, response, ctx);
			} else if (renderFormat == RENDER_FORMAT.xls) {
				responseContent = renderXLSView(uri, params, request, response, ctx);
			}

			// A render method that returns null produces a plain-text 404 response.
			if (responseContent == null) {
				setContentTypeHeader(response, "text/html;charset=UTF-8");
				response.setStatus(HttpResponseStatus.NOT_FOUND);
				responseContent = "NOT FOUND";
			}

			// Encoded to UTF-8 and copied into the response's own buffer, after which the
			// temporary buffer is released; the length counts bytes, so "服" adds 3, not 1.
			ByteBuf buffer = Unpooled.copiedBuffer(responseContent, CharsetUtil.UTF_8);
			response.content().writeBytes(buffer);
			HttpHeaders.setContentLength(response, response.content().readableBytes());

			buffer.release();
			// Only the keep-alive header is set here; no listener closes the channel after the
			// write.
			if (HttpHeaders.isKeepAlive(request)) {
				response.headers().set(HttpHeaders.Names.CONNECTION, "keep-alive");
			}

			setDateHeader(response);

			// 异步
			ctx.channel().writeAndFlush(response);
		}
	}

	// 标准服务 支持
	protected String renderHTMLView(String uri, Map<String, List<String>> params, HttpRequest request, HttpResponse response, ChannelHandlerContext ctx) {

		// Default HTML rendering answers 501; subclasses override it to serve pages.
		response.setStatus(HttpResponseStatus.NOT_IMPLEMENTED);

		return "NOT IMPLEMENTED";
	}

	/**
	 * Returns an empty object when overrideFromRequest is false or there are no params. Example:
	 * data={"a":1}&b=x&b=y&format=xml gives {"a":1,"b":["x","y"]}, since format and data are
	 * excluded. HashMap iteration order is unspecified, so when a key from data also arrives as a
	 * plain parameter, which value wins depends on that order.
	 */
	public JSONObject toJSON(Map<String, List<String>> params, boolean overrideFromRequest, String... excludeParamters) {
		JSONObject requestJSON = new JSONObject();

		if (!overrideFromRequest || params.isEmpty()) {
			return requestJSON;
		}

		for (Map.Entry<String, List<String>> p : params.entrySet()) {
			String key = p.getKey();
			List<String> vals = p.getValue();
			String[] value = vals.toArray(new String[vals.size()]);

			// The data merge runs before the exclusion check, so "data" is unpacked even though it
			// is in the default exclude list, while the raw string itself is never added.
			if ("data".equals(key) && value.length > 0) {
				String data = value[0];
				try {
					JSONObject dataJSON = new JSONObject(data);
					log.debug("merge data parameter:{}", dataJSON);
					for (Iterator<String> iterator = dataJSON.keys(); iterator.hasNext();) {
						String dataKey = iterator.next();
						requestJSON.put(dataKey, dataJSON.get(dataKey));
					}
				} catch (Exception e) {
					log.warn("wrong data format:" + data, e);
				}
			}

			boolean isExcludedParameter = false;
			if (excludeParamters != null && excludeParamters.length > 0) {
				for (String t : excludeParamters) {
					if (t.equals(key)) {
						isExcludedParameter = true;
						break;
					}
				}
			}

			if (isExcludedParameter) {
				continue;
			}

			if (value.length > 0) {

				try {
					// A single value is stored as a plain string, not a one-element array.
					if (value.length == 1) {
						if (!ValidateUtil.isNull(value[0])) {
							log.debug("add paramter.key={},value={}", key, Objects.toStringHelper(value));
							requestJSON.put(key, value[0]);
						}
					} else {
						// Values ValidateUtil treats as null are dropped, and if none remain the
						// key is omitted entirely.
						JSONArray array = new JSONArray();
						for (String v : value) {
							if (!ValidateUtil.isNull(v)) {
								array.put(v);
							}
						}
						if (array.length() > 0) {
							log.debug("add paramter.key={},value={}", key, Objects.toStringHelper(value));
							requestJSON.put(key, array);
						}
					}
				} catch (JSONException e) {
					log.error("JSONException error", e);
				}
			}
		}

		return requestJSON;
	}

	/**
	 * The JSON text, or with crossdomain on and a callback parameter, the JSONP call of toJs.
	 */
	public String toJSON(Map<String, List<String>> params, JSONObject json, boolean crossdomain) {
		String callback = getStringParameter("callback", params);
		if (crossdomain && callback != null) {
			return toJs(callback, json);
		}
		return json.toString();
	}

	/**
	 * CORS, P3P and the JSON content type are set only when crossdomain is on; otherwise this
	 * method sets no content type. A JSONException becomes a 500 whose body is the exception
	 * message.
	 */
	protected String renderJSONView(String uri, Map<String, List<String>> params, HttpRequest request, HttpResponse response, ChannelHandlerContext ctx) {

		JsonResponse jsonResponse = processDataAction(uri, params, request, response, ctx);

		if (crossdomain) {
			// content-type
			response.headers().set("P3P", "CP=\"CAO PSA OUR\"");
			setContentTypeHeader(response, "application/json;charset=UTF-8");
			response.headers().set("Access-Control-Allow-Origin", "*");
		}

		try {
			return toJSON(params, toResponse(jsonResponse), crossdomain);
		} catch (JSONException e) {
			response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
			return e.getMessage();
		}
	}

	/**
	 * The XML root element is always "result", and errors are handled as in renderJSONView.
	 */
	protected String renderXMLView(String uri, Map<String, List<String>> params, HttpRequest request, HttpResponse response, ChannelHandlerContext ctx) {

		JsonResponse jsonResponse = processDataAction(uri, params, request, response, ctx);

		// content-type
		setContentTypeHeader(response, "text/xml;charset=UTF-8");

		try {
			// 与Flash兼容
			return json2Xml(toResponse(jsonResponse), "result");
		} catch (JSONException e) {
			response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
			return e.getMessage();
		}
	}

	/**
	 * Default XLS rendering answers 501; subclasses override it to produce spreadsheets.
	 */
	protected String renderXLSView(String uri, Map<String, List<String>> params, HttpRequest request, HttpResponse response, ChannelHandlerContext ctx) {

		response.setStatus(HttpResponseStatus.NOT_IMPLEMENTED);

		return "NOT IMPLEMENTED";
	}

	/**
	 * Starts every response with a serverTime message and catches any Exception, so callers always
	 * get a JsonResponse. An ActionException contributes its own toJSON as the error, while any
	 * other exception yields a generic SERVER_ERROR code and message with details only in the log.
	 */
	protected JsonResponse processDataAction(String uri, Map<String, List<String>> params, HttpRequest request, HttpResponse response, ChannelHandlerContext ctx) {

		JsonResponse jsonResponse = new JsonResponse();
		JSONObject requestJSON = null;
		jsonResponse.addMessage("serverTime", DateUtils.formatFullDate(new Date()));
		String ip = getIp(ctx, request.headers());
		try {
			requestJSON = toJSON(params, true, excludeParamters);

			// 前置控制
			preProcess(requestJSON);

			// Set after preProcess and overwriting any existing key, including an externalIp
			// merged in from the data parameter, so the action sees the address getIp derived from
			// the connection and headers.
			requestJSON.put("externalIp", ip);
			log.debug("request={}", requestJSON);
			JSONObject responseJSON = processAction(requestJSON, request, response, jsonResponse);
			log.debug("response={}", responseJSON);

			// Holds whatever processAction returned; with the default doAction that is the request
			// JSON itself.
			jsonResponse.addMessage("data", responseJSON);

			// 后置控制
			postProcess(requestJSON, jsonResponse);
		} catch (ActionException e) {
			// 处理发生的异常
			JSONObject error = e.toJSON();

			log.error("processDataAction ActionException from ip={},error={},request={},exception={}", ip, error, requestJSON, e);

			jsonResponse.addError("error", error);
		} catch (Exception e) {

			JSONObject error = new JSONObject();

			try {
				error.put("code", "SERVER_ERROR");
				error.put("message", "SERVER_ERROR");
			} catch (JSONException e1) {
				log.error("JSONException", e1);
			}

			jsonResponse.addError("error", error);

			log.error("processDataAction Exception from " + ip, e);
		}
		return jsonResponse;
	}

	/**
	 * In unwrapped mode a missing or non-object data message makes getJSONObject throw
	 * JSONException, which the render methods turn into a 500.
	 */
	protected JSONObject toResponse(JsonResponse jsonResponse) throws JSONException {

		if (wrapResponse) {
			return jsonResponse.toJSONObject();
		}

		if (!jsonResponse.isOk()) {
			return jsonResponse.getMessages();
		}

		return jsonResponse.getMessages().getJSONObject("data");

	}

	/**
	 * One instance per websocket connection, holding the channel, the identity context given
	 * through setContext, and the upgrade request and client address captured at connect time.
	 */
	private class ActionWebSocket implements IWebSocket {

		private Channel channel;
		private JSONObject context; // 终端身份上下文标识
		private HttpRequest httpRequest;
		private String ip;

		public ActionWebSocket(HttpRequest httpRequest, String ip) {
			this.httpRequest = httpRequest;
			this.ip = ip;
		}

		@Override
		public void onConnect(Channel channel) {
			this.channel = channel;
			// Adding to the shared group is what lets broadcast reach this connection; the group
			// already exists because handleWebSocketConnect creates it before this object.
			allChannels.add(channel);
		}

		// 维护channels
		@Override
		public void onDisconnect(Type type) {
			// Clearing channel makes a second disconnect call a no-op.
			if (channel == null) {
				return;
			}
			allChannels.remove(channel);
			channel = null;

			// The close action is dispatched only for connections that were given a context
			// through setContext.
			if (context == null) {
				return;
			}

			// The stored context object itself is mutated with action, externalIp and type, then
			// passed to doAction with a fresh JsonResponse whose result is discarded; failures are
			// only logged.
			JSONObject requestJSON = context;
			try {
				requestJSON.put("action", "close");
				requestJSON.put("externalIp", ip);
				requestJSON.put("type", type.toString());
				doAction(httpRequest, requestJSON, this, null, new JsonResponse());
			} catch (Exception e) {
				log.error("onDisconnect error", e);
			}
		}

		// 响应请求
		@Override
		public WebSocketFrame onMessage(WebSocketFrame frame) {
			// Non-text frames get no reply.
			if (!(frame instanceof TextWebSocketFrame)) {
				return null;
			}
			String request = ((TextWebSocketFrame) frame).text();

			log.debug("receive request message={}", request);

			JsonResponse jsonResponse = new JsonResponse();

			try {
				// Text that is not a JSON object throws here and ends in the generic "Server
				// Internal Error" branch.
				JSONObject requestJSON = new JSONObject(request);

				preProcess(requestJSON);

				// Set after preProcess so any externalIp sent by the client is overwritten.
				requestJSON.put("externalIp", ip);

				log.debug("request={}", requestJSON);
				JSONObject responseJSON = doAction(httpRequest, requestJSON, this, null, jsonResponse);
				log.debug("response={}", responseJSON);

				// Unlike the HTTP path, serverTime is placed inside the data object; if doAction
				// returns null this line throws NullPointerException and the generic error branch
				// handles it.
				responseJSON.put("serverTime", DateUtils.formatFullDate(new Date()));
				jsonResponse.addMessage("data", responseJSON);

				postProcess(requestJSON, jsonResponse);
			} catch (ActionException e) {
				try {
					JSONObject error = e.toJSON();
					// The websocket error also carries the exception message, which the HTTP path
					// does not add.
					error.put("message", e.getMessage());

					log.error("ActionException from ip={},exception={}", ip, e);
					jsonResponse.addError("error", error);
				} catch (JSONException ex) {
					log.error("JSONException error", ex);
				}
			} catch (Exception e) {
				jsonResponse.addError("error", "Server Internal Error");
				log.error("handleIOException from " + ip, e); // 服务器内部异常
			}

			// The reply is returned instead of written, so the caller sends it on this connection.
			String responseContent = jsonResponse.toString();

			return new TextWebSocketFrame(responseContent);
		}

		@Override
		public void writeMessage(WebSocketFrame frame) {
			// Frames are silently dropped when the socket has disconnected, is closed or is not
			// currently writable.
			if (channel != null && channel.isWritable() && channel.isOpen()) {
				channel.writeAndFlush(frame);
			}
		}

		@Override
		public Channel getChannel() {
			return channel;
		}

		@Override
		public boolean isActive() {
			// True between onConnect and onDisconnect.
			return channel != null;
		}

		@Override
		public void setContext(JSONObject data) {
			this.context = data;
		}

		/**
		 * Compares with equals, so types must match: with context {"userId":"7"},
		 * isAccept("userId","7") is true but isAccept("userId",7) is false.
		 */
		@Override
		public boolean isAccept(String key, Object value) {
			if (context != null) {
				Object contextValue = context.opt(key);
				if (contextValue != null && contextValue.equals(value)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A fresh ActionWebHttp per request keeps no state between requests.
	 */
	@Override
	public IWebHttp handleHttpRequest(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
		return new ActionWebHttp();
	}

	@Override
	public IWebSocket handleWebSocketConnect(ChannelHandlerContext ctx, HttpRequest request) {
		// Created on the first websocket connect, so broadcast before any connection only logs a
		// warning.
		if (allChannels == null) {
			allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
		}
		HttpHeaders headers = request.headers();
		String ip = getIp(ctx, headers);
		return new ActionWebSocket(request, ip);
	}

	public void broadcast(JsonResponse jsonResponse) {
		broadcast(jsonResponse, null);
	}

	/**
	 * Serialises the response once and writes the same text to every channel, or only to those the
	 * matcher accepts; write does not flush, so the explicit flush afterwards sends the frames.
	 * The listener only logs completion.
	 */
	public void broadcast(JsonResponse jsonResponse, ChannelMatcher matcher) {
		if (isWebSocketSupported() && allChannels != null) {
			String responseContent = jsonResponse.toString();

			ChannelGroupFuture future = null;

			if (matcher != null) {
				future = allChannels.write(new TextWebSocketFrame(responseContent), matcher);
			} else {
				future = allChannels.write(new TextWebSocketFrame(responseContent));
			}

			future.addListener(new ChannelGroupFutureListener() {
				public void operationComplete(ChannelGroupFuture future) {
					log.debug("doBroadcast completed");
				}
			});

			allChannels.flush();
		} else {
			log.warn("websocket is not supported or not channel is connected");
		}
	}

	/**
	 * http或者websocket处理请求逻辑的地方(带JsonResponse),默认交给
	 * doAction(httpRequest,request,webSocket,httpResponse)
	 */
	protected JSONObject doAction(HttpRequest httpRequest, JSONObject request, IWebSocket webSocket, HttpResponse httpResponse, JsonResponse jsonResponse) throws ActionException {
		// The default drops jsonResponse and delegates to the four-argument overload.
		return doAction(httpRequest, request, webSocket, httpResponse);
	}

	/**
	 * http或者websocket处理请求逻辑的地方
	 * 
	 * @param request
	 *            请求参数
	 * @param webSocket
	 *            websocket用户身份识别
	 * @param httpResponse
	 * @return
	 * @throws ActionException
	 */
	protected JSONObject doAction(HttpRequest httpRequest, JSONObject request, IWebSocket webSocket, HttpResponse httpResponse) throws ActionException {
		// Default behaviour echoes the request back as the response data.
		return request;
	}

	/**
	 * 前置控制(默认什么都不做)
	 * 
	 * @param requestJSON
	 */
	protected void preProcess(JSONObject requestJSON) throws ActionException {

	}

	/**
	 * 后置控制(默认什么都不做)
	 * 
	 * @param requestJSON
	 *            请求数据
	 * @param responseJSON
	 *            响应数据
	 */
	protected void postProcess(JSONObject requestJSON, JsonResponse responseJSON) throws ActionException {

	}

	/**
	 * 处理请求 -- http only
	 * 
	 */
	protected JSONObject processAction(JSONObject request, HttpRequest httpRequest, HttpResponse httpResponse, JsonResponse jsonResponse) throws ActionException {
		// A null websocket argument marks the call as coming from HTTP.
		return doAction(httpRequest, request, null, httpResponse, jsonResponse);
	}

	/**
	 * 转换为回调JS调用的格式
	 * 
	 * @param callback
	 * @param json
	 * @return
	 */
	public String toJs(String callback, JSONObject json) {
		// Falls back to "jsCallBack" when the name is empty, fails ConvertUtil.toPlainText or does
		// not match CALLBACK_PATTERN, which accepts only identifiers and dotted paths such as
		// "app.cb".
		if (ValidateUtil.isNull(callback)) {
			callback = "jsCallBack";
		}
		callback = ConvertUtil.toPlainText(callback);
		if (callback == null || !CALLBACK_PATTERN.matcher(callback).matches()) {
			callback = "jsCallBack";
		}
		StringBuffer js = new StringBuffer();
		// For callback "app.cb" and {"a":1} this yields "if(app.cb){\napp.cb({"a":1});\n}", so the
		// call runs only if the callback expression is truthy.
		js.append("if(" + callback + "){\n" + callback + "(" + json + ");\n}");
		return js.toString();
	}

	/**
	 * 转换json对象为xml
	 * 
	 * @param obj
	 * @param rootName
	 * @return
	 */
	public String json2Xml(JSONObject obj, String rootName) {
		// Scalar children go straight into sb while arrays and nested objects go into elements,
		// appended afterwards, so scalars come first whatever the key order. Array items are named
		// after the key minus its last character: {"n":1,"items":[{"x":"a"}]} under root "result"
		// gives
		// <result><n><![CDATA[1]]></n><items><item><x><![CDATA[a]]></x></item></items></result>.
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(rootName).append(">");

		StringBuffer elements = new StringBuffer();

		for (Iterator iterator = obj.keys(); iterator.hasNext();) {
			try {
				String key = (String) iterator.next();
				Object value = obj.get(key);
				// Names are escaped, and "]]>" in a value is split across two CDATA sections.
				key = XmlEscapers.xmlContentEscaper().escape(key);
				if (value instanceof JSONArray) {
					elements.append("<").append(key).append(">");
					JSONArray array = (JSONArray) value;
					for (int i = 0; i < array.length(); i++) {
						String subKey = key.substring(0, key.length() - 1);
						if (array.get(i) instanceof JSONObject) {
							JSONObject json = array.getJSONObject(i);

							elements.append(json2Xml(json, subKey));
						} else {
							elements.append("<").append(subKey).append(">");
							elements.append("<![CDATA[").append(array.get(i).toString().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
							elements.append("</").append(subKey).append(">");
						}
					}

					elements.append("</").append(key).append(">");
				} else if (value instanceof JSONObject) {
					elements.append(json2Xml((JSONObject) value, key));
				}
				// scalar type 增加element节点
				else {
					sb.append("<").append(key).append(">").append("<![CDATA[").append(String.valueOf(value).replace("]]>", "]]]]><![CDATA[>")).append("]]>").append("</").append(key).append(">");
				}
			} catch (JSONException e) {
				log.error("JSONException error", e);
			}
		}

		sb.append(elements.toString());
		sb.append("</").append(rootName).append(">");
		return sb.toString();
	}

	/**
	 * 从参数中获取相应的值
	 * 
	 * @param key
	 * @param params
	 * @return
	 */
	public String[] getParameterValues(String key, Map<String, List<String>> params) {
		// An empty value list is treated the same as a missing key and yields null.
		List<String> values = params.get(key);
		if (values == null || values.size() == 0) {
			return null;
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * 从参数中获取相应的值
	 * 
	 * @param key
	 * @param params
	 * @return
	 */
	public String getParameterValue(String key, Map<String, List<String>> params) {

		String[] values = getParameterValues(key, params);

		if (values != null) {
			// Only the first value of a repeated parameter is returned.
			return values[0];
		}

		return null;
	}

	/**
	 * 获取字符串类型的参数值
	 * 
	 * @param key
	 * @param params
	 * @return
	 */
	public String getStringParameter(String key, Map<String, List<String>> params) {
		return getParameterValue(key, params);
	}

	/**
	 * 从http header中获取相应的值
	 * 
	 * @param key
	 * @param headers
	 * @return
	 */
	public String getHttpHeader(String key, HttpHeaders headers) {
		// Netty header lookup ignores case, so "accept" and "Accept" find the same header.
		return headers.get(key);
	}

	/**
	 * 生成http响应对象
	 * 
	 * @param request
	 * @return
	 */
	public DefaultFullHttpResponse generateHttpResponse(HttpRequest request) {

		// Starts as 200 OK with the request's protocol version; render methods and the 404
		// fallback change the status afterwards.
		return new DefaultFullHttpResponse(request.getProtocolVersion(), HttpResponseStatus.OK);
	}

	public boolean isCrossdomain() {
		return crossdomain;
	}

	/**
	 * 跨域支持的开关
	 * 
	 * @param crossdomain
	 */
	public void setCrossdomain(boolean crossdomain) {
		// Controls both the CORS and P3P headers on JSON responses and whether a callback
		// parameter turns the output into JSONP.
		this.crossdomain = crossdomain;
	}
}
