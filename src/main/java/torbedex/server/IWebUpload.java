/*
 * Callbacks for one multipart upload: onFile supplies the FileUpload that receives file bytes,
 * onField receives form values, and onFinish and onError report completion and failure.
 */
package torbedex.server;

import io.netty.handler.codec.http.multipart.FileUpload;

import java.nio.charset.Charset;

import org.json.JSONObject;

public interface IWebUpload {

	FileUpload onFile(String name,String fileName,String contentType,String contentTransferEncoding,Charset charset,long size,long pos);
	void onUploading(String fileName,long uploadedSize,boolean completed);
	
	void onField(String name,String value);
	void onFinish();
	void onError(String message,String errorType);
	
	JSONObject getUploading();
}
