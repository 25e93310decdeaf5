package vms.cache.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import vms.cache.CacheContent;
import vms.cache.CacheContent.CacheType;
import vms.cache.IKeyGenerator;
import vms.common.util.ValidateUtil;

public class GeneralKeyGenerator implements IKeyGenerator {
  private static Log log = LogFactory.getLog(GeneralKeyGenerator.class);
  
  /**
   * Maps a path or regex to a value of the form time,group,type,replaceKey.
   */
  private Map<String, String> configs = Collections.synchronizedMap(new HashMap<String, String>());
  private int defaultCacheTime = 20 * 60;
  private String defaultCacheGroup = "default";

  public CacheContent newCacheContent(String key) throws Exception {
    log.debug("newCacheContent for key=" + key);
    CacheContent ret = new CacheContent();
    ret.setKey(key);
    ret.setCacheTime(this.defaultCacheTime);
    ret.setCacheGroup(this.defaultCacheGroup);
    //识别下key的前缀
    if (key.startsWith("http://")) {
      ret.setType(CacheType.url);
      ret.setCacheGroup("url");
    }
    else {
      ret.setType(CacheType.block);
    }
    //if cache param in the key. set them in cacheContent
    //_time_ change cacheTime.
    //_group_ change cacheGroup.
    //_type_ change type
    //_replace_ change key
    String groupRegx="(.*)_group_=(\\w+)(.*)";
    String typeRegx="(.*)_type_=(\\w+)(.*)";
    String timeRegx="(.*)_time_=(\\w+)(.*)";
    String replaceRegx="(.*)_replace_=(\\w+)(.*)";
    // The greedy leading group makes the last occurrence win; for key /list?_group_=hot&_time_=120
    // the group becomes hot and, below, the time 120.
    if(key.matches(groupRegx)){
      ret.setCacheGroup(key.replaceAll(groupRegx, "$2"));
    }
    if(key.matches(typeRegx)){
      String type=key.replaceAll(typeRegx, "$2");
      if("url".equals(type)) ret.setType(CacheType.url);
      if("block".equals(type)) ret.setType(CacheType.block);
    }
    if(key.matches(timeRegx)){
      String time=key.replaceAll(timeRegx, "$2");
      if(ValidateUtil.isInt(time))
        ret.setCacheTime(Integer.parseInt(time));
    }
    if(key.matches(replaceRegx)){
      String replace=key.replaceAll(replaceRegx, "$2");
      if(!ValidateUtil.isNull(replace))
        ret.setKey(replace);
    }
    
    /*if the key (without query string) matches a pattern in config,
    *use the config value "time,group,type,replaceKey" for the cacheContent.
    *the group is used as a format with the current group as argument.
    */
    String configKey=key;
    String matchKey=null;
    // A ? at index 0 is not stripped, so only a query that follows some path is dropped.
    if(configKey.indexOf("?")>0) configKey=configKey.substring(0,configKey.indexOf("?"));
    log.debug("look config for configKey=" + configKey);
    for (Iterator<String> iterator = configs.keySet().iterator(); iterator.hasNext();) {
      String t = iterator.next();
      // Config keys are tried both literally and as regexes; when several match, the one seen
      // first in map iteration order wins.
      if (t.equals(configKey) || configKey.matches(t)) {
        matchKey = t;
        break;
      }
      
    }
    
    if(matchKey!=null){
      try{
        String[] temp=configs.get(matchKey).split(",");
        if(temp!=null){
          if(temp.length>=1 && ValidateUtil.isInt(temp[0])){
            log.debug("parse cacheTime=" + Integer.parseInt(temp[0]));
            ret.setCacheTime(Integer.parseInt(temp[0]));
          }
          if(temp.length>=2 && !ValidateUtil.isNull(temp[1])){
            // The group field is a format string fed the current group: with group default, hot_%s
            // gives hot_default.
            ret.setCacheGroup(String.format(temp[1],ret.getCacheGroup()));
          }
          if(temp.length>=3 && !ValidateUtil.isNull(temp[2])){
            log.debug("parse cacheType=" + temp[2]);
            if("url".equalsIgnoreCase(temp[2])) ret.setType(CacheType.url);
            if("block".equalsIgnoreCase(temp[2])) ret.setType(CacheType.block);
          }
          if(temp.length>=4 && !ValidateUtil.isNull(temp[3])){
            log.debug("parse replace key=" + temp[3]);
            // Replaces the stripped path inside the current key, keeping the query: config key
            // /list with value 600,%s,block,/v2/list turns /list?a=1 into /v2/list?a=1 with time
            // 600. If _replace_ already changed the key, the path may not be found and the key
            // stays as it is.
            String newKey=ret.getKey().replace(configKey, temp[3]);
            ret.setKey(newKey);
          }
        }
      }catch(Exception e){
        // Bad config values, such as a format string that throws, are logged at debug, and
        // settings applied before the failure remain.
        log.debug("parse error=" + e.getMessage() + ",config=" + configs.get(matchKey));
      }
    }
    
    log.debug("return cacheContent=" + ret);
    return ret;
  }

  public int getDefaultCacheTime() {
    return defaultCacheTime;
  }

  public void setDefaultCacheTime(int defaultCacheTime) {
    this.defaultCacheTime = defaultCacheTime;
  }

  public String getDefaultCacheGroup() {
    return defaultCacheGroup;
  }

  public void setDefaultCacheGroup(String defaultCacheGroup) {
    this.defaultCacheGroup = defaultCacheGroup;
  }

  public Map<String, String> getConfigs() {
    return configs;
  }

  public void setConfigs(Map<String, String> configs) {
    this.configs = configs;
  }
  
  

}
