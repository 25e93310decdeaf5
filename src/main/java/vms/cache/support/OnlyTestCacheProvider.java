/*
 * Stub provider that returns the same single entry for every key and ignores all writes and
 * removals; its content is set only when init runs.
 */
package vms.cache.support;

import vms.cache.CacheContent;
import vms.cache.ICacheProvider;

public class OnlyTestCacheProvider implements ICacheProvider {
  private CacheContent testCache=new CacheContent();
  
  public void init(){
    testCache.setContent("this is a cache test");
    testCache.setCacheTime(3600);
  }
  
  public void destory(){
    
  }
  
  
  public CacheContent getFromCache(String key) throws Exception {   
    return testCache;
  }
  
  public void putIntoCache(String key, CacheContent content) throws Exception{

  }
  
  public void removeFromCache(String key) throws Exception {

  }

}
