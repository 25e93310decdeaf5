/*
 * Base for providers that track which keys were stored: put and remove update a key set, and
 * getAllKeys returns a snapshot array. A subclass that overrides these must call super to keep the
 * set current.
 */
package vms.cache.support;

import java.util.HashSet;
import java.util.Set;

import vms.cache.CacheContent;
import vms.cache.ICacheProvider;

public abstract class AbstractCacheProvider implements ICacheProvider {
  
  public String[] getAllKeys(){
    return this.keys.toArray(new String[keys.size()]);
  }

  protected Set<String> keys = new HashSet<String>();
  
  public void putIntoCache(String key, CacheContent content) throws Exception {
    keys.add(key);
  }

  public void removeFromCache(String key) throws Exception {
    keys.remove(key);
  }

}
