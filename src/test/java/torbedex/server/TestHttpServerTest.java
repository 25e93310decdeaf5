/*
 * Tests the whole server over real connections. Plain sockets send hand-built HTTP/1.1 requests
 * and a small reader parses the answers, so headers and status codes are checked exactly as sent.
 * The JDK WebSocket client covers WebSocket actions. Most tests use the server that start brings
 * up once for the class. Tests needing their own handler setup get a private HttpServer through
 * serve and stop it in finally.
 */
package torbedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;
import torbedex.server.support.ActionHandler;
import torbedex.server.support.UploadHandler;
import vms.common.web.JsonResponse;

/**
 * Starts the program as a user does, TestHttpServer with a root directory and a port, and talks
 * HTTP and WebSocket to it.
 */
public class TestHttpServerTest {
	/**
	 * Set once in start and used by every test that talks to the shared server.
	 */
	private static int port;
	private static File root;

	@BeforeClass
	public static void start() throws Exception {
		// index.html holds 11 bytes, the Content-Length the static file test expects; sub gives a
		// directory to redirect and list.
		root = Files.createTempDirectory("www").toFile();
		new File(root, "sub").mkdir();
		Files.write(new File(root, "index.html").toPath(), "<h1>hi</h1>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "sub/style.css").toPath(), "body{}".getBytes(StandardCharsets.UTF_8));
		port = freePort();
		TestHttpServer.main(new String[] { root.getPath(), String.valueOf(port) });
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket closes on return so a server can
	 * bind that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * One parsed response: the status code, headers keyed by lower-case name, and the body bytes.
	 */
	static class Response {
		int status;
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/**
		 * Actions echo their parameters under messages.data of the envelope.
		 */
		JSONObject data() throws Exception {
			return new JSONObject(text()).getJSONObject("messages").getJSONObject("data");
		}
	}

	/** Reads one response: the head, then Content-Length bytes of body. */
	static Response read(InputStream in) throws Exception {
		// Reading one byte at a time stops exactly at the blank line, so no body bytes are taken
		// from the stream; ISO-8859-1 maps each byte to one char.
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				throw new IllegalStateException("connection closed after: " + head);
			}
			head.write(b);
		}
		String[] lines = head.toString("ISO-8859-1").split("\r\n");
		Response response = new Response();
		// The code is the second token of a status line such as HTTP/1.1 200 OK.
		response.status = Integer.parseInt(lines[0].split(" ")[1]);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Lower-casing the names lets lookups such as content-length work whatever case the
			// server sends; a repeated header keeps its last value.
			response.headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
		}
		String length = response.headers.get("content-length");
		// Without Content-Length the body is taken as empty; reading only the declared bytes
		// leaves the stream at the start of the next response on the same socket.
		response.body = new byte[length == null ? 0 : Integer.parseInt(length)];
		for (int n = 0; n < response.body.length;) {
			// read may return fewer bytes than asked, so the loop runs until the body is full.
			int r = in.read(response.body, n, response.body.length - n);
			if (r < 0) {
				throw new IllegalStateException("body cut at " + n);
			}
			n += r;
		}
		return response;
	}

	static byte[] request(String method, String path, String headers, byte[] body) {
		// Each line in headers must end in CRLF; Content-Length is added only when a body is
		// given.
		String head = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
				+ (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(head.getBytes(StandardCharsets.UTF_8));
		if (body != null) {
			out.writeBytes(body);
		}
		return out.toByteArray();
	}

	static Response send(String method, String path, String headers, byte[] body) throws Exception {
		// A new connection per call, closed after one response has been read.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// Ten seconds lets a hung server fail the test instead of blocking it.
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request(method, path, headers, body));
			return read(socket.getInputStream());
		}
	}

	static Response get(String path) throws Exception {
		return send("GET", path, "", null);
	}

	static String encode(String value) throws Exception {
		// For example {"k":5} becomes %7B%22k%22%3A5%7D.
		return URLEncoder.encode(value, "UTF-8");
	}

	@Test
	public void actionAnswersQueryAndFormParametersInTheEnvelope() throws Exception {
		// The repeated a comes back as an array, and the JSON in data is merged, so k appears and
		// the data key itself does not. externalIp is the client's address.
		Response response = get("/test.do?a=1&a=2&b=x&data=" + encode("{\"k\":5}"));
		assertEquals(200, response.status);
		JSONObject json = new JSONObject(response.text());
		assertEquals(200, json.getInt("code"));
		assertTrue(json.getBoolean("ok"));
		assertTrue(json.getJSONObject("messages").has("serverTime"));
		JSONObject data = json.getJSONObject("messages").getJSONObject("data");
		assertEquals("[\"1\",\"2\"]", data.getJSONArray("a").toString());
		assertEquals("x", data.getString("b"));
		assertEquals(5, data.getInt("k"));
		assertEquals("127.0.0.1", data.getString("externalIp"));
		assertFalse(data.has("data"));

		// externalIp sent in the form is replaced by the connection's address, 127.0.0.1.
		byte[] form = "p=1&q=two&externalIp=6.6.6.6".getBytes(StandardCharsets.UTF_8);
		// Query parameters and form fields land in the same data object.
		data = send("POST", "/test.do?r=3", "Content-Type: application/x-www-form-urlencoded\r\n", form).data();
		assertEquals("1", data.getString("p"));
		assertEquals("two", data.getString("q"));
		assertEquals("3", data.getString("r"));
		assertEquals("127.0.0.1", data.getString("externalIp"));
	}

	@Test
	public void malformedDataParameterIsSkipped() throws Exception {
		// The bad JSON in data is dropped, and the request is still answered with the other
		// parameters.
		Response response = get("/test.do?x=1&data=" + encode("{bad"));
		assertEquals(200, response.status);
		assertEquals("1", response.data().getString("x"));
	}

	@Test
	public void formatsXmlJsonpAndNotImplemented() throws Exception {
		Response xml = get("/test.do?format=xml&a=1");
		assertEquals("text/xml;charset=UTF-8", xml.headers.get("content-type"));
		assertTrue(xml.text(), xml.text().startsWith("<result>"));
		assertTrue(xml.text(), xml.text().contains("<data><a><![CDATA[1]]></a>"));
		// A .xml suffix on the path selects XML, like format=xml.
		assertTrue(get("/test.do.xml?a=1").text().startsWith("<result>"));
		// The expression contains ]]>, which ends a CDATA section, so a real XML parser reads the
		// text back to show it survives intact.
		String expression = "list[a[1]]>2";
		String parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(get("/test.do?format=xml&expr=" + encode(expression)).body))
				.getElementsByTagName("expr").item(0).getTextContent();
		assertEquals(expression, parsed);

		String jsonp = get("/test.do?callback=app.cb&a=1").text();
		assertTrue(jsonp, jsonp.startsWith("if(app.cb){\napp.cb({"));
		// Searching from index 10 skips the ( of if( and finds the one after the callback name in
		// app.cb({.
		assertEquals("1", new JSONObject(jsonp.substring(jsonp.indexOf('(', 10) + 1, jsonp.lastIndexOf(')')))
				.getJSONObject("messages").getJSONObject("data").getString("a"));
		// a(1) is not used as the callback name; the default jsCallBack appears instead.
		assertTrue(get("/test.do?callback=" + encode("a(1)")).text().startsWith("if(jsCallBack){\njsCallBack({"));

		for (String format : new String[] { "html", "xls" }) {
			// Each of these formats gets 501 with a plain-text body.
			Response response = get("/test.do?format=" + format);
			assertEquals(501, response.status);
			assertEquals("NOT IMPLEMENTED", response.text());
		}
	}

	/**
	 * Collects whole text messages in a queue for the test thread.
	 */
	static class Client implements WebSocket.Listener {
		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		StringBuilder part = new StringBuilder();
		WebSocket webSocket;

		Client(int port) throws Exception {
			webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/test.do"), this).get(10, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			// A message can arrive in several parts; they are joined until last is true.
			part.append(data);
			if (last) {
				messages.add(part.toString());
				part.setLength(0);
			}
			// The JDK client delivers no further messages until more are requested.
			webSocket.request(1);
			return null;
		}

		JSONObject next() throws Exception {
			String message = messages.poll(10, TimeUnit.SECONDS);
			assertNotNull("no websocket message", message);
			return new JSONObject(message);
		}

		/**
		 * Sends one message and takes the next one received as its answer.
		 */
		JSONObject ask(String text) throws Exception {
			webSocket.sendText(text, true).get(10, TimeUnit.SECONDS);
			return next();
		}
	}

	@Test
	public void actionOverWebSocket() throws Exception {
		Client client = new Client(port);
		// The message's fields are echoed back with externalIp and serverTime added.
		JSONObject answer = client.ask("{\"action\":\"hello\",\"n\":3}");
		assertEquals(200, answer.getInt("code"));
		JSONObject data = answer.getJSONObject("messages").getJSONObject("data");
		assertEquals("hello", data.getString("action"));
		assertEquals(3, data.getInt("n"));
		assertEquals("127.0.0.1", data.getString("externalIp"));
		assertTrue(data.has("serverTime"));

		// Text that is not JSON gets a 500 envelope on the same socket, which stays open until the
		// close below.
		answer = client.ask("not json");
		assertEquals(500, answer.getInt("code"));
		assertEquals("Server Internal Error", answer.getJSONObject("messages").getString("error"));
		client.webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
	}

	/** A server of its own, for a handler that TestHttpServer keeps to itself. */
	static HttpServer serve(String path, IHttpHandler handler) throws Exception {
		// A dispatcher with one mapping and a server on a fresh port; the caller stops it.
		RequestDispatcher dispatcher = new RequestDispatcher();
		dispatcher.addMapping(path, handler);
		HttpServer server = new HttpServer(dispatcher);
		server.setPort(freePort());
		server.start();
		return server;
	}

	@Test
	public void broadcastReachesConnectedClients() throws Exception {
		ActionHandler handler = new ActionHandler();
		handler.init();
		HttpServer server = serve("/test.do", handler);
		try {
			Client first = new Client(server.getPort());
			Client second = new Client(server.getPort());
			// An answer on each shows that both are connected.
			first.ask("{}");
			second.ask("{}");
			JsonResponse news = new JsonResponse();
			news.addMessage("news", "hello all");
			// Each of the two clients receives the broadcast without having sent a request for it.
			handler.broadcast(news);
			assertEquals("hello all", first.next().getJSONObject("messages").getString("news"));
			assertEquals("hello all", second.next().getJSONObject("messages").getString("news"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Two parts: a text field, then a file in field file. Each is framed by --boundary and CRLF,
	 * and the body is closed by --boundary--.
	 */
	static String multipart(String boundary, String field, String value, String fileName, String content) {
		return "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + value + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
	}

	/**
	 * Checks the stored file's name, byte size, MD5 hex, and the content read back from storePath.
	 */
	static void assertStored(JSONObject file, String name, String content) throws Exception {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		assertEquals(name, file.getString("name"));
		assertEquals(bytes.length, file.getLong("size"));
		assertEquals(DigestUtils.md5Hex(bytes), file.getString("md5"));
		assertEquals(content, new String(Files.readAllBytes(new File(file.getString("storePath")).toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void multipartUploadStoresFilesAndListsFields() throws Exception {
		String boundary = "XyZ123";
		byte[] body = multipart(boundary, "user", "bob", "notes.txt", "first line\nsecond line").getBytes(StandardCharsets.UTF_8);
		String contentType = "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n";
		// The answer lists stored files and plain fields in separate arrays.
		Response response = send("POST", "/upload.do", contentType, body);
		assertEquals(200, response.status);
		JSONObject json = new JSONObject(response.text());
		JSONArray files = json.getJSONArray("files");
		assertEquals(1, files.length());
		assertStored(files.getJSONObject(0), "notes.txt", "first line\nsecond line");
		assertEquals("text/plain", files.getJSONObject(0).getString("contentType"));
		JSONObject field = json.getJSONArray("fields").getJSONObject(0);
		assertEquals("user", field.getString("name"));
		assertEquals("bob", field.getString("value"));

		// The action handler does not take multipart.
		Response refused = send("POST", "/test.do", contentType, body);
		assertEquals(400, refused.status);
		assertTrue(refused.text().contains("400 Bad Request"));
	}

	@Test
	public void rawUploadKeepsTheConnectionUsable() throws Exception {
		String content = "raw bytes of the file";
		byte[] body = content.getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			// In multipart/raw the body is the file's bytes; its name and size come in the
			// fileName and fileSize headers.
			out.write(request("POST", "/upload.do", "Content-Type: multipart/raw\r\nfileName: raw.bin\r\nfileSize: "
					+ body.length + "\r\n", body));
			JSONObject file = new JSONObject(read(in).text()).getJSONArray("files").getJSONObject(0);
			assertStored(file, "raw.bin", content);

			// A second request on the same socket is answered, which shows the raw body was
			// consumed to its end and the connection kept open.
			out.write(request("GET", "/test.do?next=1", "", null));
			Response next = read(in);
			assertEquals(200, next.status);
			assertEquals("1", next.data().getString("next"));
			assertStored(file, "raw.bin", content);
		}

		// Without fileSize the upload fails with 500.
		Response noSize = send("POST", "/upload.do", "Content-Type: multipart/raw\r\nfileName: raw.bin\r\n", body);
		assertEquals(500, noSize.status);
		assertTrue(noSize.text().contains("500 Internal Server Error"));
	}

	/** Saves every upload to one file and keeps the errors it is told of. */
	static class OneFileUpload extends UploadHandler {
		File file;
		BlockingQueue<JSONObject> errors = new LinkedBlockingQueue<JSONObject>();

		@Override
		protected JSONObject onUploadBegin(ChannelHandlerContext ctx, IWebUpload uploader, HttpRequest request,
				JSONObject uploadRequest) throws Exception {
			// uploadSavePath sends every upload to the one file the test set after init.
			return new JSONObject().put("uploadLimitBytes", 0).put("uploadSavePath", file.getPath());
		}

		@Override
		protected void onUploadError(ChannelHandlerContext ctx, IWebUpload uploader, HttpRequest request, JSONObject error) {
			// Queued so the test thread can wait for an error with a timeout.
			errors.add(error);
		}
	}

	@Test
	public void resumedRawUploadAndBodiesCutOff() throws Exception {
		OneFileUpload upload = new OneFileUpload();
		upload.init();
		upload.file = File.createTempFile("resume", ".bin");
		// The file starts with 6 bytes, and filePos 6 makes the upload continue after them, giving
		// hello world.
		Files.write(upload.file.toPath(), "hello ".getBytes(StandardCharsets.UTF_8));
		HttpServer server = serve("/upload.do", upload);
		try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
			socket.setSoTimeout(10000);
			byte[] raw = request("POST", "/upload.do", "Content-Type: multipart/raw\r\nfileName: r.bin\r\nfileSize: 5\r\n"
					+ "filePos: 6\r\n", "world".getBytes(StandardCharsets.UTF_8));
			// The body comes 100 ms after the head, and 5 bytes in 100 ms are 0 bytes a millisecond.
			socket.getOutputStream().write(raw, 0, raw.length - 5);
			Thread.sleep(100);
			socket.getOutputStream().write(raw, raw.length - 5, 5);
			JSONObject file = new JSONObject(read(socket.getInputStream()).text()).getJSONArray("files").getJSONObject(0);
			assertEquals(0, file.getLong("speed"));
			assertEquals("hello world", new String(Files.readAllBytes(upload.file.toPath()), StandardCharsets.UTF_8));

			try (Socket cut = new Socket("127.0.0.1", server.getPort())) {
				// Content-Length promises 1000 bytes, but only part of one field is sent before
				// try-with-resources closes the socket, so the body is cut off.
				cut.getOutputStream().write(request("POST", "/upload.do", "Content-Type: multipart/form-data; boundary=XX\r\n"
						+ "Content-Length: 1000\r\n", null));
				cut.getOutputStream().write("--XX\r\nContent-Disposition: form-data; name=\"user\"\r\n\r\nbo".getBytes(StandardCharsets.UTF_8));
			}
			JSONObject error = upload.errors.poll(10, TimeUnit.SECONDS);
			assertNotNull("no error for a body cut off", error);
			// The handler reports the dropped connection with this reason.
			assertEquals("NETWORK_BROKEN_CLIENT", error.getString("reason"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void staticFilesDirectoriesAndErrors() throws Exception {
		Response file = get("/index.html");
		assertEquals(200, file.status);
		assertEquals("<h1>hi</h1>", file.text());
		assertEquals("text/html", file.headers.get("content-type"));
		// 11 is the byte length of <h1>hi</h1>.
		assertEquals("11", file.headers.get("content-length"));
		String lastModified = file.headers.get("last-modified");
		assertNotNull(lastModified);
		assertEquals("text/css", get("/sub/style.css").headers.get("content-type"));

		// Sending back the Last-Modified value gives 304, since it names the same second as the
		// file's time.
		assertEquals(304, send("GET", "/index.html", "If-Modified-Since: " + lastModified + "\r\n", null).status);

		Response redirect = get("/sub");
		assertEquals(302, redirect.status);
		// A directory URL without the slash is redirected to the slash form.
		assertEquals("/sub/", redirect.headers.get("location"));
		Response listing = get("/sub/");
		assertEquals(200, listing.status);
		assertTrue(listing.text(), listing.text().contains("<a href=\"style.css\">style.css</a>"));

		Response missing = get("/missing.txt");
		assertEquals(404, missing.status);
		assertTrue(missing.text().contains("<h1>404 Not Found</h1>"));
		// This path resolves to a sibling of the root whose name starts with the root's name, so
		// it is refused with 403 before any existence check.
		assertEquals(403, get("/../" + root.getName() + "-other/x").status);

		// A WebSocket upgrade to a path served by static files is refused with 400.
		Response webSocket = send("GET", "/", "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n", null);
		assertEquals(400, webSocket.status);
		assertTrue(webSocket.text().contains("400 Bad Request"));
	}
}
