/*
 * Stores cache entries in memcached through a spymemcached client that init builds from the
 * memcachedServer address list. Only string values are read back: anything else found under a key
 * is deleted and reported as a miss. Besides the ICacheProvider methods it exposes a raw get and
 * counter increment and decrement.
 */
package vms.cache.support;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.transcoders.SerializingTranscoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

import vms.cache.CacheContent;
import vms.cache.ICacheProvider;

public class MemCachedProvider implements ICacheProvider {
  private static final Log log = LogFactory.getLog(MemCachedProvider.class);
  private String memcachedServer;
  
  public String getMemcachedServer() {
    return memcachedServer;
  }

  public void setMemcachedServer(String memcachedServer) {
    this.memcachedServer = memcachedServer;
  }

  private SerializingTranscoder transcoder = null;
  private MemcachedClient memCachedClient;
  
  public void init() throws Exception {
    // memcachedServer must be set first; AddrUtil parses it into server addresses.
    memCachedClient=new MemcachedClient(AddrUtil.getAddresses(this.memcachedServer));
    Assert.notNull(memCachedClient);
    
    log.info("MemCacheProvider inited");
    transcoder = new SerializingTranscoder();
    // Values over 5*1024*1024 = 5242880 bytes are compressed when written with this transcoder.
    transcoder.setCompressionThreshold(5 * 1024 * 1024);
  }
  
  @Override
  public String toString() {
    return "MemCacheProvider written by sample.dev 2009-01";
  }
  
  public CacheContent getFromCache(String key) throws Exception {
    Object content = memCachedClient.get(key);
    if (content != null) {
      if (!(content instanceof String)) {
        log.warn("no string in cache.delete it.key=" + key);
        memCachedClient.delete(key);
        return null;
      }
      else {
        // Only key and content are restored; cacheTime and lastModified are defaults, not what was
        // stored.
        CacheContent cache = new CacheContent();
        cache.setKey(key);
        cache.setContent(content);
        return cache;
      }
    }
    return null;
  }
  
  public void putIntoCache(String key, CacheContent content) throws Exception{
    memCachedClient.set(key, content.getCacheTime(), content.getContent(),transcoder);
  }
  
  public long inscrCount(String key) throws Exception{
    // Adds 1, or starts the counter at 1 if the key is absent.
    return memCachedClient.incr(key, 1, 1L);
  }
  
  public long descrCount(String key) throws Exception{
    // Subtracts 1, or starts the counter at 0 if the key is absent.
    return memCachedClient.decr(key, 1, 0L);
  }
  
  public Object get(String key) throws Exception{
    return memCachedClient.get(key);
  }
  
  public void removeFromCache(String key) throws Exception {
    memCachedClient.delete(key);
  }

}
