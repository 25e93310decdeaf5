/*
 * Checks how GeneralKeyGenerator turns a cache key string into a CacheContent holding key, time,
 * group and type. Plain keys get the defaults, and keys that look like URLs get the url group and
 * type. Reserved query parameters in the key override the defaults, and regex entries in its
 * configs map override them by position.
 */
package vms.cache.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import vms.cache.CacheContent;
import vms.cache.CacheContent.CacheType;

public class GeneralKeyGeneratorTest {
	private GeneralKeyGenerator generator = new GeneralKeyGenerator();

	private void assertContent(CacheContent content, String key, int time, String group, CacheType type) {
		assertEquals(key, content.getKey());
		assertEquals(time, content.getCacheTime());
		assertEquals(group, content.getCacheGroup());
		assertEquals(type, content.getType());
	}

	@Test
	public void defaultsUrlKeysAndParametersInTheKey() throws Exception {
		assertContent(generator.newCacheContent("plain"), "plain", 1200, "default", CacheType.block);
		assertContent(generator.newCacheContent("http://host/page"), "http://host/page", 1200, "url", CacheType.url);
		// _replace_ swaps the whole key, query included, for newkey, while the other parameters
		// set time, group and type.
		assertContent(generator.newCacheContent("list?_time_=120&_group_=hot&_type_=url&_replace_=newkey"), "newkey", 120,
				"hot", CacheType.url);
		// 2m is not a plain number, so the 1200 default stays and the key is kept whole.
		assertContent(generator.newCacheContent("list?_time_=2m"), "list?_time_=2m", 1200, "default", CacheType.block);
	}

	@Test
	public void configEntryOverridesTheKey() throws Exception {
		// The value gives time, group pattern, type and replacement path, and %s takes the default
		// group. The original query is added to the replacement, giving /cached?x=1.
		generator.getConfigs().put("/news/.*", "600,%s_hot,url,/cached");
		assertContent(generator.newCacheContent("/news/1?x=1"), "/cached?x=1", 600, "default_hot", CacheType.url);
		// A value with only a time keeps every other default.
		generator.getConfigs().put("/short", "30");
		assertContent(generator.newCacheContent("/short"), "/short", 30, "default", CacheType.block);
	}
}
