/*
 * Cache entry whose content lives in a file named at construction rather than in memory.
 * setContent writes the string to that file and records its byte length, getContent reads the
 * whole file back on every call, and clear deletes the file. Read and delete errors are logged,
 * with reads returning null; write errors are rethrown as IllegalStateException.
 */
package vms.cache.support;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import vms.cache.CacheContent;

public class FileCacheContent extends CacheContent {
  private static final long serialVersionUID = -5137399859845514988L;
  
  private static final Log log = LogFactory.getLog(FileCacheContent.class);
  private String cacheFile;
  public FileCacheContent(String file){
    this.cacheFile=file;
  }
  
  /**
   * Returns null if the file is missing or unreadable, because getFileContent swallows the error.
   */
  public String getContent(){
    return this.getFileContent();
  }
  
  @Override
  public void setContent(Object content) {
    this.writeFileContent((String) content);
    // Non-String content fails at the cast above before any file is touched.
    length=((String) content).getBytes().length;
  }
  
  private String getCacheFile(){
    return cacheFile;
  }
  
  public void clear(){
    try{
      File cacheFile=new File(this.getCacheFile());   
      cacheFile.delete();
    }catch(Exception e){
      e.printStackTrace(); 
      log.error("load cache content.key=" + this.key + ",cacheFile=" + this.getCacheFile() + ",error=" + e.getMessage());
    }
  }
  
  private String getFileContent() {
    log.debug("load cache content.key=" + this.key + ",cacheFile=" + this.getCacheFile());
    try{
      // Reads with the platform default charset, matching the byte count taken in setContent.
      return FileUtils.readFileToString(new File(this.getCacheFile()));
    }catch(Exception e){
      e.printStackTrace(); 
      log.error("load cache content.key=" + this.key + ",cacheFile=" + this.getCacheFile() + ",error=" + e.getMessage());
      return null;
    }
  }
  
  private void writeFileContent(String content) {
    log.debug("write cache content.key=" + this.key + ",cacheFile=" + this.getCacheFile());
    try{
      // A write failure is logged and thrown on, so the caller does not update length.
      FileUtils.writeStringToFile(new File(this.getCacheFile()),content);
    }catch(Exception e){
      e.printStackTrace(); 
      log.error("write cache content.key=" + this.key + ",cacheFile=" + this.getCacheFile() + ",error=" + e.getMessage());
      throw new IllegalStateException(e);
    }
  }
}
