/*
 * Supplies Netty's multipart decoder with the objects it fills. Form fields become in-memory
 * attributes, and each file part is handed to an IWebUpload, whose onFile returns the FileUpload
 * that receives the bytes. The factory keeps no per-request list, so its clean-up callbacks do
 * nothing.
 */
package torbedex.server;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.http.multipart.MemoryAttribute;

import java.io.IOException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebUploadDataFactory implements HttpDataFactory {
	private static final Logger log = LoggerFactory
			.getLogger(WebUploadDataFactory.class);
	private IWebUpload webUpload;

	public WebUploadDataFactory(IWebUpload webUpload) {
		this.webUpload = webUpload;
	}

	@Override
	public void cleanAllHttpDatas() {
	}

	@Override
	public void cleanRequestHttpDatas(HttpRequest request) {
	}

	@Override
	public Attribute createAttribute(HttpRequest request, String name) {
		// The form without a value reads the request header of the same name as the value; an
		// absent header gives an empty attribute.
		String value = request.headers().get(name);
		return createAttribute(request, name, value);
	}

	@Override
	public Attribute createAttribute(HttpRequest request, String name,
			String value) {
		try {
			if (value == null) {
				value = "";
			}
			return new MemoryAttribute(name, value);
		} catch (IOException e) {
			// MemoryAttribute's constructor declares IOException, which is rethrown unchecked so
			// the overriding method needs no throws clause.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public FileUpload createFileUpload(HttpRequest request, String name,
			String filename, String contentType,
			String contentTransferEncoding, Charset charset, long size) {
		// 根据头信息中的Content-Length得到
		String contentLength = request.headers().get("Content-Length");
		if (contentLength != null) {
			long bodySize = Long.parseLong(contentLength);
			// When the part declares no size, the whole request's Content-Length is used instead.
			// For example, a 5000-byte body gives size 5000, which also counts boundaries and any
			// other parts. A non-numeric header makes parseLong throw NumberFormatException.
			if (bodySize > 0 && size == 0) {
				size = bodySize;
			}
		}
		log.info(
				"createFileUpload:name={},filename={},contentType={},contentTransferEncoding={},size={}",
				name, filename, contentType, contentTransferEncoding, size);

		return webUpload.onFile(name, filename, contentType,
				contentTransferEncoding, charset, size, 0l);
	}

	@Override
	public void removeHttpDataFromClean(HttpRequest request, InterfaceHttpData data) {
	}

}
