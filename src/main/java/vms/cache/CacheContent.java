/*
 * Serializable holder for one cached value with its key, group, lifetime in seconds, type, byte
 * length and last-modified time in milliseconds. Expiry is derived, not stored: it is lastModified
 * plus cacheTime seconds, so changing either moves the deadline. Hit and miss counters live on the
 * object and change only when callers bump them. The content-taking constructors go through
 * setContent so that length is filled in for strings.
 */
package vms.cache;

import java.io.Serializable;
import java.util.Date;

public class CacheContent implements Serializable {
  private static final long serialVersionUID = -8562559202648878220L;
  public enum CacheType {
    block,
    url
  }
  
  /**
   * Lifetime in seconds; getExpired multiplies by 1000 to compare with millisecond times.
   */
  protected int cacheTime = 3600;
  protected String cacheGroup = "default";
  protected String key;
  protected Object content;
  protected CacheType type;
  protected long length;
  protected String contentType;
  /**
   * Set when the object is built, so a fresh entry expires cacheTime seconds after construction.
   */
  protected long lastModified = System.currentTimeMillis();
  
  public CacheContent() {
  }
  
  public CacheContent(String key, Object content) {
    this.key = key;
    this.setContent(content);
  }
  

  public CacheContent(String key, Object content,String group) {
    this.key = key;
    this.setContent(content);
    this.cacheGroup = group;
  }

  public CacheContent(String key, Object content, int cacheSeconds) {
    this.key = key;
    this.setContent(content);
    this.cacheTime = cacheSeconds;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public long getLastModified() {
    return lastModified;
  }

  /**
   * Before any hit or miss both counts are 0 and the float division yields NaN; 3 hits and 1 miss
   * give 0.75.
   */
  public float getHitRate() {
    return (float) hitCount / (hitCount + missCount);
  }

  public void addMissCount() {
    this.missCount++;
  }

  public void addHitCount() {
    this.hitCount++;
  }

  public long getExpired() {
    // The long literal keeps the product out of int range: 3600 seconds becomes 3600000 ms added
    // to lastModified.
    return lastModified + cacheTime * 1000L;
  }

  public Date getExpiredTime() {
    return new Date((lastModified + cacheTime * 1000L));
  }

  protected int hitCount = 0;
  protected int missCount = 0;

  public String getKey() {
    return this.key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Object getContent() {
    return this.content;
  }

  public void setContent(Object content) {
    this.content = content;
    // Length counts bytes in the platform default charset, so non-ASCII text exceeds its char
    // count; for non-strings length keeps its prior value.
    if (content instanceof String)
      this.length = ((String) content).getBytes().length;
  }

  public int getHitCount() {
    return hitCount;
  }

  public void setHitCount(int hitCount) {
    this.hitCount = hitCount;
  }

  public int getMissCount() {
    return missCount;
  }

  public void setMissCount(int missCount) {
    this.missCount = missCount;
  }

  public int getCacheTime() {
    return cacheTime;
  }

  public void setCacheTime(int cacheTime) {
    this.cacheTime = cacheTime;
  }

  public String getCacheGroup() {
    return cacheGroup;
  }

  public void setCacheGroup(String cacheGroup) {
    this.cacheGroup = cacheGroup;
  }

  public CacheType getType() {
    return type;
  }

  public void setType(CacheType type) {
    this.type = type;
  }
  
  public long getLength(){
    return this.length;
  }
}
