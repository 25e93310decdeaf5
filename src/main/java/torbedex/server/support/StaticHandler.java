/*
 * Serves GET requests from a directory on disk. The request path is resolved against the canonical
 * root, and anything that lands outside it is refused with 403. A missing path gets 404. A
 * directory gets a redirect to its slash form, an HTML listing, or 403. A file gets either a
 * not-modified answer from If-Modified-Since, or a header followed by the file streamed in chunks.
 * rootDir must be set before the first request; enableList is read on every request.
 */
package torbedex.server.support;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.stream.ChunkedFile;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>
 *  静态文件处理类
 * </p>
 * Serves the files under rootDir. A directory is listed when enableList is on.
 */
public class StaticHandler extends DirectHttpHandler {
    /**
     * Resolved to its canonical form again on each request, so symbolic links and ".." in it are
     * followed at that time.
     */
    private String rootDir;
    /**
     * Off by default, so a directory URL ending in a slash gets 403.
     */
    private boolean enableList = false;

    @Override
    protected void onGet(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        // Only the path part is used; the query string is dropped.
        String path = new QueryStringDecoder(request.getUri(), CharsetUtil.UTF_8).path();
        File root = new File(rootDir).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        // Canonical paths have ".." resolved, and the added separator keeps out a sibling whose
        // name begins with the root's name. With root /tmp/www1, the path /../www1-other/x
        // resolves to /tmp/www1-other/x, which starts with /tmp/www1 but not with /tmp/www1/, so
        // it gets 403. This check runs before the existence check, so such a path gets 403 even
        // when it does not exist.
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            sendError(ctx, request, HttpResponseStatus.FORBIDDEN);
            return;
        }
        if (!file.exists()) {
            sendError(ctx, request, HttpResponseStatus.NOT_FOUND);
            return;
        }
        if (file.isDirectory()) {
            // The redirect makes the listing's relative links, such as style.css, resolve under
            // the directory; /sub is sent to /sub/.
            if (!path.endsWith("/")) {
                FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FOUND);
                sendRedirect(response, path + "/");
                // An empty body with an explicit zero length lets a keep-alive client see where
                // this response ends.
                HttpHeaders.setContentLength(response, 0);
                sendHttpResponse(ctx, request, response);
            } else if (enableList) {
                sendListing(ctx, request, path, file);
            } else {
                sendError(ctx, request, HttpResponseStatus.FORBIDDEN);
            }
            return;
        }
        String ifModifiedSince = request.headers().get(HttpHeaders.Names.IF_MODIFIED_SINCE);
        if (ifModifiedSince != null && !ifModifiedSince.isEmpty()) {
            // A header whose start does not match the date pattern makes parse throw, and the
            // exception leaves onGet.
            Date since = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US).parse(ifModifiedSince);
            // The header has whole seconds, so the file's time is compared in seconds too.
            if (since.getTime() / 1000 >= file.lastModified() / 1000) {
                // For example, a header naming second 05 and a file written at 05.700 give equal
                // seconds, so the file counts as unchanged.
                FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                sendNotModified(response, new Date(file.lastModified()));
                sendHttpResponse(ctx, request, response);
                return;
            }
        }
        // The open file is handed to ChunkedFile below and is not closed in this method.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        // The length is read once, so Content-Length and the chunked range cover the same bytes.
        long length = raf.length();
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        HttpHeaders.setContentLength(response, length);
        setContentTypeHeader(response, file);
        setDateAndCacheHeaders(response, file);
        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        if (keepAlive) {
            response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
        }
        // The header is written without a flush and goes out with the body's flush below; it is
        // queued first so the body follows it.
        ctx.write(response);
        // The pipeline's ChunkedWriteHandler reads the file in chunks; HttpChunkedInput ends them
        // with the last content.
        ChannelFuture future = ctx.writeAndFlush(new HttpChunkedInput(new ChunkedFile(raf, 0, length, 8192)));
        // Without keep-alive the connection is closed once the last chunk has been written.
        if (!keepAlive) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    private void sendListing(ChannelHandlerContext ctx, FullHttpRequest request, String path, File dir) {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>").append(path).append("</title></head><body><h3>").append(path).append("</h3><ul>");
        // The parent link is added for every directory, the root included.
        html.append("<li><a href=\"../\">..</a></li>");
        // Entries appear in the order listFiles returns them, which is not sorted.
        for (File f : dir.listFiles()) {
            // A slash on directory names sends their links straight to the listing URL instead of
            // through the redirect above.
            String name = f.getName() + (f.isDirectory() ? "/" : "");
            html.append("<li><a href=\"").append(name).append("\">").append(name).append("</a></li>");
        }
        html.append("</ul></body></html>");
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.copiedBuffer(html, CharsetUtil.UTF_8));
        setContentTypeHeader(response, "text/html; charset=UTF-8");
        // The length counts encoded UTF-8 bytes, which exceed the character count when names hold
        // non-ASCII letters.
        HttpHeaders.setContentLength(response, response.content().readableBytes());
        sendHttpResponse(ctx, request, response);
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public void setEnableList(boolean enableList) {
        this.enableList = enableList;
    }
}
