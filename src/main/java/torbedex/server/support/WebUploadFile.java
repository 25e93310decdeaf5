/*
 * Stands in for Netty's FileUpload so a multipart decoder can stream a file part straight to a
 * disk path chosen earlier. addContent opens a FileChannel on the first chunk, appends each chunk,
 * and after every call reports the cumulative byte count to the owning IWebUpload; the last chunk
 * forces and closes the file. Content is never kept in memory, so the methods that would return or
 * replace content throw UnsupportedOperationException, and getFilename and getFile give the save
 * location.
 */
package torbedex.server.support;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.multipart.AbstractHttpData;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import torbedex.server.IWebUpload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传文件信息类
 */
public class WebUploadFile extends AbstractHttpData implements FileUpload{
    private static final Logger log = LoggerFactory.getLogger(WebUploadFile.class);
    private IWebUpload upload;
    private String uploadSavePath;
    private File uploadFile;
    /**
     * Opened lazily by addContent and set back to null after the last chunk.
     */
    private FileChannel fileChannel;
    /**
     * Offset in the save file at which the first received byte goes; 0 or less rewrites the file
     * from the start.
     */
    private long startPos;
    private String contentType;
    private String contentTransferEncoding;

    protected WebUploadFile(IWebUpload upload,long uploadLimitBytes,String uploadSavePath,
            String fieldName, String contentType,  String contentTransferEncoding, Charset charset,long size,long startPos) {
        // The declared size becomes definedSize, which addContent uses as the upper bound of bytes
        // accepted.
        super(fieldName, charset, size);
        this.startPos=startPos;
        this.upload=upload;
        this.contentType = contentType;
        this.contentTransferEncoding = contentTransferEncoding;
        this.uploadFile = new File(uploadSavePath);
        this.uploadSavePath = uploadSavePath;
    }

    public HttpDataType getHttpDataType() {
        return HttpDataType.FileUpload;
    }

    public String getFilename() {
        // Returns the save path, not the file name the client sent.
        return uploadSavePath;
    }

    public void setFilename(String filename) {
        throw new UnsupportedOperationException("setFilename");
    }

    public void setContentType(String contentType) {
        if (contentType == null) {
            throw new NullPointerException("contentType");
        }
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    public void setContentTransferEncoding(String contentTransferEncoding) {
        throw new UnsupportedOperationException("setContentTransferEncoding");
    }

    public int compareTo(InterfaceHttpData o) {
        if (!(o instanceof FileUpload)) {
            throw new ClassCastException("Cannot compare " + getHttpDataType() +
                    " with " + o.getHttpDataType());
        }
        return compareTo((FileUpload) o);
    }

    public int compareTo(FileUpload o) {
        // Ordering is by field name only, ignoring case.
        int v = getName().compareToIgnoreCase(o.getName());
        if (v != 0) {
            return v;
        }
        return v;
    }

    @Override
    public FileUpload copy() {
        throw new UnsupportedOperationException("copy");
    }

    @Override
    public FileUpload duplicate() {
        throw new UnsupportedOperationException("duplicate");
    }

    @Override
    public FileUpload retain(int increment) {
        // Reference counting is done by AbstractHttpData; the override only narrows the return
        // type to FileUpload.
        super.retain(increment);
        return this;
    }

    @Override
    public FileUpload retain() {
        super.retain();
        return this;
    }

    public void setContent(ByteBuf buffer) throws IOException {
        throw new UnsupportedOperationException("setContent(ByteBuf buffer)");
    }

    public void addContent(ByteBuf buffer, boolean last)throws IOException {
        // The channel is opened on the first chunk. A positive startPos sets where the first byte
        // is written and keeps the bytes already stored before it.
        if (fileChannel==null){
            // FileOutputStream truncates the file, while RandomAccessFile in rw mode keeps its
            // existing bytes.
            fileChannel = startPos>0 ? new RandomAccessFile(uploadFile, "rw").getChannel() : new FileOutputStream(uploadFile).getChannel();
            if (startPos>0){
                fileChannel=fileChannel.position(startPos);
            }
        }
        if (buffer != null) {
            try {
                int localsize = buffer.readableBytes();
                // A definedSize of 0 or less disables the check. Example: with 1000 declared and
                // 900 stored, a 200-byte chunk fails because 1100 > 1000.
                if (definedSize > 0 && definedSize < size + localsize) {
                    throw new IOException("Out of size: " + (size + localsize) +
                            " > " + definedSize);
                }
                // A buffer made of several components is copied into one, so a single ByteBuffer
                // covers all readable bytes.
                ByteBuffer byteBuffer = buffer.nioBufferCount() == 1?buffer.nioBuffer() : buffer.copy().nioBuffer();
                int written = 0;
                // FileChannel.write may write fewer bytes than remain, so it loops until the whole
                // chunk is out.
                while (written < localsize) {
                    written += fileChannel.write(byteBuffer);
                }
                size += localsize;
                // The reader index is advanced by what was written, so the ByteBuf shows as
                // consumed.
                buffer.readerIndex(buffer.readerIndex()+written);
            } catch (IOException e) {
                // On a write or size failure the channel is closed before rethrowing; the finally
                // block still releases the buffer.
                fileChannel.close();
                throw e;
            } finally {
                // This method takes ownership of the chunk and releases it on every path.
                buffer.release();
            }
        }
        if (last) {
            log.debug("receive last content");
            // force(false) flushes the file content, without metadata, to the device before the
            // file is closed.
            fileChannel.force(false);
            fileChannel.close();
            fileChannel = null;
            completed = true;
            log.debug("completed="+completed);
        } else {
            if (buffer == null) {
                // A null chunk is allowed only as the last one; otherwise this throws after the
                // channel was already opened.
                throw new NullPointerException("buffer");
            }
        }
        // size counts only bytes received through this object, not startPos, so after a start at
        // an offset the reported total excludes the bytes before it.
        upload.onUploading(uploadSavePath,this.size,last);
    }

    public void setContent(File file) throws IOException {
        throw new UnsupportedOperationException("setContent(File file)");
    }

    public void setContent(InputStream inputStream) throws IOException {
        throw new UnsupportedOperationException("setContent(InputStream inputStream)");
    }

    /**
     * Does nothing, so the saved file stays on disk.
     */
    public void delete() {}

    public byte[] get() throws IOException {
        throw new UnsupportedOperationException("get()");
    }

    public ByteBuf getByteBuf() throws IOException {
        throw new UnsupportedOperationException("ByteBuf getByteBuf()");
    }

    public ByteBuf getChunk(int length) throws IOException {
        throw new UnsupportedOperationException("ByteBuf getChunk(int length)");
    }

    public String getString() throws IOException {
        throw new UnsupportedOperationException("getString()");

    }

    public String getString(Charset encoding) throws IOException {
        throw new UnsupportedOperationException("getString(Charset encoding)");
    }

    public boolean isInMemory() {
        // Content goes straight to the file and is never held in memory.
        return false;
    }

    public boolean renameTo(File dest) throws IOException {
        throw new UnsupportedOperationException("renameTo(File dest)");
    }

    public File getFile() throws IOException {
        return this.uploadFile;
    }
}
