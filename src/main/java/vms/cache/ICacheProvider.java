/*
 * Contract for a cache store: read, write and delete one CacheContent by string key.
 */
package vms.cache;

public interface ICacheProvider {
    public CacheContent getFromCache(String key) throws Exception;

    public void putIntoCache(String key, CacheContent content) throws Exception;

    public void removeFromCache(String key) throws Exception;
}
