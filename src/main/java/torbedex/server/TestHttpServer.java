/*
 * Starts a sample server that wires three handlers into a RequestDispatcher: an action handler at
 * "/test.do" that returns the request JSON unchanged, a static-file handler with directory listing
 * at "/", and an upload handler at "/upload.do". The optional first argument sets the static root
 * directory and the optional second sets the port, which defaults to 80.
 */
package torbedex.server;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import torbedex.server.support.ActionException;
import torbedex.server.support.ActionHandler;
import torbedex.server.support.StaticHandler;
import torbedex.server.support.UploadHandler;

import org.json.JSONObject;

import vms.common.web.JsonResponse;

public class TestHttpServer {
	public static void main(String[] args) throws Exception {
		RequestDispatcher requestDispatcher = new RequestDispatcher();
		ActionHandler actionHandler = new ActionHandler(){
			@Override
			protected JSONObject doAction(HttpRequest httpRequest,
					JSONObject req, IWebSocket ws, HttpResponse response,
					JsonResponse resp) throws ActionException {
				return req;
			}			
		};
		actionHandler.init();
		requestDispatcher.addMapping("/test.do", actionHandler);
		StaticHandler staticHandler = new StaticHandler();
		staticHandler.setRootDir(args.length > 0 ? args[0] : "F:/workroom/torbedex/torbedex.agent.server/html");
		staticHandler.setEnableList(true);
		staticHandler.init();
		requestDispatcher.addMapping("/", staticHandler);
		
		//uploadHandler
		UploadHandler uploadHandler = new UploadHandler();
		uploadHandler.init();
		requestDispatcher.addMapping("/upload.do", uploadHandler);
		
		final HttpServer httpServer = new HttpServer(requestDispatcher);
		httpServer.setPort(args.length > 1 ? Integer.parseInt(args[1]) : 80);
		// The hook stops the server when the JVM begins shutting down, for example on Ctrl+C.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				httpServer.stop();
			}
		});
		httpServer.start();
	}
}
