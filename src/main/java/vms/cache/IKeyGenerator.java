/*
 * Contract for turning a cache key into a new CacheContent with its settings.
 */
package vms.cache;

public interface IKeyGenerator {
    //通过key找出来要放入cache里面的cacheContent,使用default组
    //_time_=120时为缓存2分钟
    //_group_=hotword时为缓存hotword组
    //_type_=url时说明为一个url,定时刷新
    //_replace_=newkey时,替换原有的key
    public CacheContent newCacheContent(String key) throws Exception;
}
