/*
 * Collects one multipart upload request and answers it with a JSON summary. The parser calls
 * onField for form values and onFile when a file part starts. onFile asks the UploadHandler where
 * to save the part and returns a WebUploadFile, which writes the bytes and reports back through
 * onUploading until the part completes and is added to uploadItems. onFinish then hands the
 * collected items to the handler and writes them as the HTTP response. After the first error,
 * hasError makes later fields and files be ignored, and getUploading exposes progress figures from
 * the shared counters.
 */
package torbedex.server.support;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.util.CharsetUtil;

import java.nio.charset.Charset;

import torbedex.server.IWebUpload;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认的文件上传处理类
 * @see UploadHandler
 *
 */
public class DefaultWebUpload implements IWebUpload {
    private static final Logger log = LoggerFactory.getLogger(DefaultWebUpload.class);
    /**
     * Supplies the save location for each file part and receives the begin, error and finish
     * callbacks.
     */
    private UploadHandler uploadHandler;
    protected ChannelHandlerContext ctx;
    protected HttpRequest request;
    /**
     * Accumulates the fields and completed files of this request; its JSON form becomes the
     * response body.
     */
    protected UploadItems uploadItems = new UploadItems();
    /**
     * Metadata of the file part in progress, set by onFile and cleared once that part completes;
     * onUploading reads filename and contentType from it.
     */
    protected JSONObject uploadRequest;
    /**
     * timeBegin is set when a file part starts. time holds whole seconds since then, and millis
     * the milliseconds that feed getSpeed.
     */
    private long timeBegin = 0;
    private long time = 1;
    private long millis = 1000;
    /**
     * Bytes written so far for the current part, as last reported by WebUploadFile.
     */
    private long bytes = 0;
    /**
     * Declared size of the current part. onUploading raises it to the bytes written whenever they
     * reach it, so percent is never taken against less than the received count.
     */
    private long fileSize = 0;
    private boolean completed = false;
    private boolean hasError = false;
    /**
     * Defaults to true, so responses carry Access-Control-Allow-Origin unless
     * setCrossDomain(false) is called first.
     */
    private boolean isCrossDomain = true;

    /**
     * 构造函数
     * @param uploadHandler
     * @param ctx
     * @param request
     */
    public DefaultWebUpload(UploadHandler uploadHandler,ChannelHandlerContext ctx,HttpRequest request){
        this.uploadHandler = uploadHandler;
        this.ctx = ctx;
        this.request = request;
    }

    /**
     * 当有form域数据传递过来时
     * @param name
     * @param value
     */
    public void onField(String name,String value){
        // Fields arriving after an error are dropped, so the summary holds only what came before
        // the failure.
        if(hasError){
            return;
        }
        log.info("onField.{}={}", name, value);
        uploadItems.addUploadField(name,value);
    }

    /**
     * 当上传完成时，通知应用
     */
    public void onFinish(){
        log.debug("onFinish.");
        // The handler runs before the body is built, so anything it adds to uploadItems appears in
        // the response.
        uploadHandler.onUploadFinish(ctx,this,request, uploadItems);
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(request.getProtocolVersion(),HttpResponseStatus.OK);
        String responseContent = uploadItems.toJSONString();
        // The UTF-8 copy is written into the response's own content buffer and then released,
        // because only the response is passed on.
        ByteBuf buffer = Unpooled.copiedBuffer(responseContent, CharsetUtil.UTF_8);
        response.content().writeBytes(buffer);
        // Content-Length is the UTF-8 byte count of the body, not its character count.
        HttpHeaders.setContentLength(response,response.content().readableBytes());
        buffer.release();
        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        if (keepAlive) {
            response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
        }
        if(isCrossDomain) {
            response.headers().set(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        }
        uploadHandler.setDateHeader(response);
        ctx.channel().writeAndFlush(response);
        // 最后数据信息
        ChannelFuture lastContentFuture = ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
        // 关闭连接
        if (!keepAlive) {
            // Without keep-alive, the channel is closed only after the empty last content has been
            // flushed.
            lastContentFuture.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * 开始首先文件数据块
     * @param fieldname
     * @param filename
     * @param contentType
     * @param contentTransferEncoding
     * @param charset
     * @param size
     * @param startPos
     * @return
     */
    public FileUpload onFile(String fieldname,String filename,String contentType,String contentTransferEncoding,Charset charset, long size,long startPos){
        log.info("onFile.fieldname={},filename={},contentType={},contentEncoding={},charset={},fileSize={}",
                fieldname, filename, contentType, contentTransferEncoding,charset.displayName(),size);
        // Once an error was recorded, no WebUploadFile is made for this part.
        if(hasError){
            return null;
        }
        try{
            uploadRequest = new JSONObject();
            uploadRequest.put("fieldname",fieldname);
            uploadRequest.put("filename",filename);
            uploadRequest.put("contentType", contentType);
            uploadRequest.put("contentEncoding", contentTransferEncoding);
            uploadRequest.put("charset", charset.displayName());
            uploadRequest.put("fileSize", size);
            // The handler's reply must hold uploadLimitBytes and uploadSavePath; if either is
            // missing, getLong or getString throws and the catch below marks the whole upload as
            // failed.
            JSONObject upload = uploadHandler.onUploadBegin(ctx,this,request,uploadRequest);
            long uploadLimitBytes = upload.getLong("uploadLimitBytes");
            String uploadSavePath = upload.getString("uploadSavePath");
            // Timing restarts for each file part, so speed and time describe the current part
            // only.
            timeBegin = System.currentTimeMillis();
            fileSize = size;
            return new WebUploadFile(this,uploadLimitBytes,uploadSavePath,fieldname,contentType,contentTransferEncoding,charset,size,startPos);
        }catch(Exception e){
            log.info("onFile error",e);
            hasError = true;
            return null;
        }
    }

    /**
     * 当前解析过程中发生错误，只处理回调，不做输出
     * @param message 错误信息
     * @param reason 错误原因
     */
    public void onError(String message,String reason){
        log.info("onError:{},{}",message, reason);
        // Only the first error reaches the handler; repeated calls just log.
        if(hasError){
            return;
        }
        hasError=true;
        JSONObject json = new JSONObject();
        try {
            json.put("error",message);
            json.put("reason", reason);
        } catch (JSONException e) {
            log.info("onError error",e);
        }
        uploadHandler.onUploadError(ctx,this,request,json);
    }

    /**
     * 写文件时回调
     * @param savePath
     * @param bytes
     * @param completed
     */
    public void onUploading(String savePath, long bytes, boolean completed){
        try{
            // Example: 2500 ms after onFile, millis is 2500 and time is 2.
            millis = System.currentTimeMillis() - timeBegin;
            time = millis/1000;
            this.bytes = bytes;
            // When the declared size was 0 or too small, fileSize follows the bytes written.
            if(this.fileSize <= this.bytes){
                this.fileSize = this.bytes;
            }
            this.completed = completed;
            if(completed){
                log.debug("uploaded finished. bytes={},speed={},fileSize={}",bytes,getSpeed(),fileSize);
                // 上传信息
                String fileName = uploadRequest.getString("filename");
                String fileType = uploadRequest.getString("contentType");
                // A finished part is recorded once, with its byte count, speed and save path;
                // clearing uploadRequest ties the next part to its own metadata.
                uploadItems.addUploadFile(fileName, bytes, getSpeed(), fileType, savePath);
                uploadRequest = null;
            }
        }catch(JSONException e){
            log.info("onUploading error",e);
        }
    }

    /**
     * 当前上传速度
     * @return
     */
    private long getSpeed(){
        // Bytes per millisecond; the +1 keeps the divisor above zero. Example: 1,000,000 bytes in
        // 1999 ms gives 1,000,000/2000 = 500.
        return bytes/(millis+1);
    }

    /**
     * 上传进度百分比
     * @return
     */
    private long getPercent(){
        // Integer percent of fileSize; the +1 keeps the divisor above zero. Example: 500 of 1000
        // bytes gives 50000/1001 = 49.
        return (bytes *100)/((fileSize +1));
    }

    /**
     * 当前上传状态信息
     * @return
     */
    public JSONObject getUploading(){
        // Reports the current or last part; before any onUploading call, time is 1 and speed uses
        // the initial 1000 ms.
        JSONObject uploading = new JSONObject();
        try{
            uploading.put("time",time);
            uploading.put("percent",getPercent());
            uploading.put("speed",getSpeed());
            uploading.put("fileSize",fileSize);
            uploading.put("bytes", bytes);
            uploading.put("completed", completed);
            uploading.put("status",completed?"finish":"uploading");
        }catch(Exception e){
            log.error("getUploading error",e);
        }
        return uploading;
    }

    /**
     * 是否支持跨域设置，如果支持，则设置响应头
     * @return
     */
    public boolean isCrossDomain() {
        return isCrossDomain;
    }

    /**
     * 设置是否支持跨域访问
     * @param isCrossDomain
     */
    public void setCrossDomain(boolean isCrossDomain) {
        this.isCrossDomain = isCrossDomain;
    }
}
