/*
 * Supplies DefaultWebUpload with a place to store each uploaded file and receives its outcome
 * callbacks. Each multipart request gets its own DefaultWebUpload. onUploadBegin creates a temp
 * file per part and reports a limit of 0, while the error and finish hooks only log, so subclasses
 * override them to pick save paths and act on results.
 */
package torbedex.server.support;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.io.File;

import torbedex.server.IWebUpload;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *  文件上传处理类
 * </p>
 * 
 */
public class UploadHandler extends ActionHandler{
    private static final Logger log = LoggerFactory.getLogger(UploadHandler.class);

    @Override
    public void init() {
        webSocketSupported = true;
        multipartSupported = true;
    }

    @Override
    public IWebUpload handleMultipartRequest(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
        return new DefaultWebUpload(this,ctx,request);
    }

    protected JSONObject onUploadBegin(ChannelHandlerContext ctx, IWebUpload uploader, HttpRequest request, JSONObject uploadRequest) throws Exception {
        JSONObject uploadInfo = new JSONObject();
        try{
            long uploadLimitBytes = 0;
            // If temp file creation fails, the empty object returned makes onFile fail on getLong
            // and mark the upload as errored.
            File temp = File.createTempFile("temp-"+System.currentTimeMillis(), ".upload");
            uploadInfo.put("uploadLimitBytes", uploadLimitBytes);
            uploadInfo.put("uploadSavePath",temp.getAbsolutePath());
        }catch (Exception e){
            log.error("onBeginUpload",e);
        }
        return uploadInfo;
    }

    protected void onUploadError(ChannelHandlerContext ctx, IWebUpload uploader, HttpRequest request,JSONObject error)  {
        log.error("onUploadError:{}",error.toString());
    }

    protected void onUploadFinish(ChannelHandlerContext ctx, IWebUpload uploader, HttpRequest request,UploadItems uploadItems)  {
        log.error("onUploadFinish:{}", uploadItems.toString());
    }
}
