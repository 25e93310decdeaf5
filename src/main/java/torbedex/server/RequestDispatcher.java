/*
 * Routes an HTTP path to a registered IHttpHandler by trying an exact key match first, then a
 * regular-expression match, then a longest-prefix match, and otherwise falls back to the handler
 * stored under "/". Mappings come from addMapping or are replaced wholesale with setMapping, and
 * each resolved path is remembered in a size-capped cache so later lookups skip the search.
 */
package torbedex.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.cache.CacheBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>http请求分发器</p>
 * 能将该请求分发给指定的handler来处理
 * 负责向请求处理器route
 *
 */
public class RequestDispatcher {
	private final static Logger log = LoggerFactory.getLogger(RequestDispatcher.class);
	/**mapping contex -> mapping handler, in the order they were added, which the regex match follows**/
	public Map<String,IHttpHandler> mapping = new LinkedHashMap<String,IHttpHandler>();
	/**cache contextPath -> HtpHandler, safe for several event loops and capped in size**/
	private Map<String,IHttpHandler> contextPathCache = CacheBuilder.newBuilder().maximumSize(10000).<String,IHttpHandler>build().asMap();
	
	public void init(){
		for(String key:mapping.keySet()){
			IHttpHandler handler = mapping.get(key);
			log.info("bind action {} with {}",key,handler);
		}
	}
	
	public void addMapping(String pattern,IHttpHandler handler){
		log.info("add mapping:{},{}",pattern,handler);
		mapping.put(pattern, handler);
	}
	
	/**
	 * find Handler by uri
	 */
	public IHttpHandler findHandlerByUrl(ChannelHandlerContext ctx,String contextPath,HttpRequest httpRequest){
		// A cached entry is returned at once, and neither addMapping nor setMapping clears the
		// cache, so a path resolved earlier keeps its earlier handler.
		IHttpHandler handler = contextPathCache.get(contextPath);
		if(handler!=null)return handler;
		String preferKey = null;
		
		if(preferKey==null){
			for(String key:mapping.keySet()){
				if(key.equals("/")){
					continue;
				}
				if(contextPath.equals(key)){
					preferKey = key;
					break;
				}
			}
		}
		if(preferKey==null){
			//match with reg pattern
			for(String key:mapping.keySet()){
				// Keys are tried as whole-string regular expressions with String.matches, in the
				// map's iteration order; "/" as a pattern matches only the path "/".
				if(contextPath.matches(key)){
					preferKey = key;
					break;
				}
			}
		}
		//match by pre
		if(preferKey==null){
			for(String key:mapping.keySet()){
				// Among keys that prefix the path, the longest wins: for "/data/x" with keys "/"
				// and "/data", "/data" is chosen. Since "/" prefixes every path that starts with a
				// slash, it is picked here whenever no longer key fits.
				if(contextPath.startsWith(key)){
					if(preferKey==null||preferKey.length()<key.length()){
						preferKey = key;
					}
				}
			}
		}
		
		if(preferKey!=null){
			handler = mapping.get(preferKey);
			contextPathCache.put(contextPath, handler);
			log.debug("found handler for path.Path={},handler={}",contextPath,handler);
			return handler;
		}
		//find default
		handler = mapping.get("/");
		if(handler!=null){
			contextPathCache.put(contextPath, handler);
			log.debug("found handler for path.Path={},handler={}",contextPath,handler);
		}
		return handler;
	}
	
	public Map<String, IHttpHandler> getMapping() {
		return mapping;
	}

	public void setMapping(Map<String, IHttpHandler> mapping) {
		this.mapping = mapping;
	}
	
	/**
	 * Replays the three matching stages on sample patterns, without the cache. "/data/debug.json"
	 * fails the exact stage. In the regex stage only the "/data/(.*)..." pattern matches, because
	 * the other two need "VersionCheck" or "content/". So it prints that key.
	 */
	public static void main(String[] args) {
		Map<String,String> mapping = new HashMap<String,String>();
		String contextPath = "/data/debug.json";
		mapping.put("/data/VersionCheck\\.(xml|htm|do|json)$", "k1");
		mapping.put("/data/content/(.*)\\.(xml|htm|do|json)$", "k2");
		mapping.put("/data/(.*)\\.(xml|htm|do|json)$", "k3");
		
		String preferKey = null;
		
		if(preferKey==null){
			for(String key:mapping.keySet()){
				if(key.equals("/")){
					continue;
				}
				if(contextPath.equals(key)){
					preferKey = key;
					break;
				}
			}
		}
		if(preferKey==null){
			//match with reg pattern
			for(String key:mapping.keySet()){
				if(contextPath.matches(key)){
					preferKey = key;
					break;
				}
			}
		}
		//match by pre
		if(preferKey==null){
			for(String key:mapping.keySet()){
				if(contextPath.startsWith(key)){
					if(preferKey==null||preferKey.length()<key.length()){
						preferKey = key;
					}
				}
			}
		}
		System.out.println("preferKey="+preferKey);
	}
	
}
