/*
 * Keeps cache entries in process, using a Guava LoadingCache capped at 100000 entries over a plain
 * HashMap that serves as its loader source. The removal listener deletes the map entry whenever
 * the cache drops a key, whether by eviction, replacement or invalidation, so the two stay in
 * step. init must run before any other call, since both fields are null until then.
 */
package vms.cache.support;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import vms.cache.CacheContent;
import vms.cache.ICacheProvider;

public class InMemoryProvider implements ICacheProvider {
  private static final Log log = LogFactory.getLog(InMemoryProvider.class);
  private LoadingCache<String, Object> caches;
  private HashMap<String,Object> objects;
  
  public void init() {
    objects=new HashMap<String,Object>();
    caches=CacheBuilder.newBuilder().maximumSize(100000).removalListener(new RemovalListener<String, Object>() {
      public void onRemoval(RemovalNotification<String, Object> notify) {
        objects.remove(notify.getKey());  
      }
    }).build(
      new CacheLoader<String, Object>() {
        // Returns null for unknown keys, which makes LoadingCache.get throw; getFromCache catches
        // that and reports the miss as null.
        public Object load(String key) {
          return objects.get(key);
        }
      } );
    
    log.info("MemCacheProvider inited");
  }
  
  @Override
  public String toString() {
    return "MemCacheProvider written by sample.dev 2009-01";
  }
  
  public CacheContent getFromCache(String key) throws Exception {
    CacheContent content = null;
    try {
      content = (CacheContent) caches.get(key);
      // Expired entries are removed and the thrown exception is caught below, so callers get null
      // rather than an error.
      if (content!=null && System.currentTimeMillis() > content.getExpired()) {
        removeFromCache(key);
        throw new Exception("cache expired.Now=" + System.currentTimeMillis() + ",Expired="+ content.getExpired());
      }
      return content;
    }
    catch(Exception nre) {
      log.error(nre);
      return null;
    }
  }
  
  public void putIntoCache(String key, CacheContent content) throws Exception{
    // The cached copy is replaced first, since its removal also clears the key from objects. Being
    // in caches counts the entry against the cap, so it can be evicted even if it is never read.
    caches.put(key, content);
    objects.put(key, content);
  }
  
  public void removeFromCache(String key) throws Exception {
    objects.remove(key);
    caches.invalidate(key);
  }

}
