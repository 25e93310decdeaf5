/*
 * Exercises the cache providers: the in-memory one on its own, the database one on MariaDB with
 * the table from db_cache.sql, and the memcached one on the server TestSettings names.
 * FileCacheContent is tested over a temp file. The database and memcached tests need those
 * services running.
 */
package vms.cache.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import vms.TestSettings;
import vms.cache.CacheContent;

public class CacheProvidersTest {

	@Test
	public void inMemoryPutGetOverwriteRemoveAndExpiry() throws Exception {
		InMemoryProvider provider = new InMemoryProvider();
		provider.init();
		provider.putIntoCache("k", new CacheContent("k", "A"));
		assertEquals("A", provider.getFromCache("k").getContent());
		provider.putIntoCache("k", new CacheContent("k", "B"));
		assertEquals("B", provider.getFromCache("k").getContent());
		provider.removeFromCache("k");
		assertNull(provider.getFromCache("k"));
		assertNull(provider.getFromCache("never"));

		CacheContent old = new CacheContent("old", "x", 60);
		// A cache time of 60 with a last change 61000 ms ago puts the entry past its time, so the
		// read gives null.
		old.setLastModified(System.currentTimeMillis() - 61000);
		provider.putIntoCache("old", old);
		assertNull(provider.getFromCache("old"));
	}

	@Test
	public void inMemoryEvictsEntriesThatAreNeverRead() throws Exception {
		InMemoryProvider provider = new InMemoryProvider();
		provider.init();
		// Every key is written and none is read before the check; found below keys means at least
		// one entry was dropped.
		int keys = 100001;
		for (int i = 0; i < keys; i++) {
			provider.putIntoCache("k" + i, new CacheContent("k" + i, "v"));
		}
		int found = 0;
		for (int i = 0; i < keys; i++) {
			found += provider.getFromCache("k" + i) == null ? 0 : 1;
		}
		assertTrue(found + " of " + keys + " kept", found < keys);
	}

	@Test
	public void dbCacheOnMariaDb() throws Exception {
		DataSource dataSource = TestSettings.dataSource();
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The script from the test resources sets up the table, and the delete clears rows left by
		// earlier runs.
		jdbc.execute(IOUtils.toString(getClass().getResourceAsStream("/db_cache.sql"), StandardCharsets.UTF_8));
		jdbc.update("delete from db_cache");
		DBCacheProvider provider = new DBCacheProvider();
		provider.setDataSource(dataSource);
		provider.init();

		provider.putIntoCache("k", new CacheContent("k", "v1", "g1"));
		CacheContent content = provider.getFromCache("k");
		assertEquals("v1", content.getContent());
		assertEquals("g1", content.getCacheGroup());
		// No time was given, and the stored entry reads back with 3600.
		assertEquals(3600, content.getCacheTime());
		provider.putIntoCache("k", new CacheContent("k", "v2", "g1"));
		assertEquals("v2", provider.getFromCache("k").getContent());

		// Moving created two hours back puts the entry past 3600 seconds; the read returns null
		// and the row is gone, as the count shows.
		jdbc.update("update db_cache set created = now() - interval 2 hour where `key` = ?", "k");
		assertNull(provider.getFromCache("k"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from db_cache where `key` = ?", Integer.class, "k"));

		provider.putIntoCache("a", new CacheContent("a", "1", "hot"));
		provider.putIntoCache("b", new CacheContent("b", "2", "hot"));
		provider.putIntoCache("c", new CacheContent("c", "3", "cold"));
		// Removing group hot drops a and b and leaves c of group cold.
		provider.removeGroupFromCache("hot");
		assertNull(provider.getFromCache("a"));
		assertNull(provider.getFromCache("b"));
		assertEquals("3", provider.getFromCache("c").getContent());
		provider.removeFromCache("c");
		assertNull(provider.getFromCache("c"));

		// On a miss with true, the given content is stored even though null is returned, as the
		// next read shows.
		assertNull(provider.getFromCache("auto", true, new CacheContent("auto", "made")));
		assertEquals("made", provider.getFromCache("auto").getContent());
	}

	@Test
	public void memcachedStringsOnlyAndCounters() throws Exception {
		MemCachedProvider provider = new MemCachedProvider();
		provider.setMemcachedServer(TestSettings.memcachedServer());
		provider.init();
		// A key unique to this run keeps it apart from data left on a shared memcached.
		String key = "cache-test-" + System.nanoTime();

		provider.putIntoCache(key, new CacheContent(key, "value", 60));
		assertEquals("value", provider.getFromCache(key).getContent());
		provider.removeFromCache(key);
		assertNull(provider.getFromCache(key));

		provider.putIntoCache(key + "-int", new CacheContent(key, 42, 60));
		// An Integer content is not given back: both reads return null.
		assertNull(provider.getFromCache(key + "-int"));
		assertNull(provider.get(key + "-int"));

		// The counter starts at 1 for a key not yet present, then goes to 2, and the decrement
		// takes it back to 1.
		assertEquals(1, provider.inscrCount(key + "-count"));
		assertEquals(2, provider.inscrCount(key + "-count"));
		assertEquals(1, provider.descrCount(key + "-count"));
	}

	@Test
	public void fileCacheContentWritesReadsAndClears() throws Exception {
		File file = File.createTempFile("cache", ".txt");
		FileCacheContent content = new FileCacheContent(file.getPath());
		// As a provider sees it: a plain CacheContent.
		((CacheContent) content).setContent("cached text");
		assertEquals("cached text", content.getContent());
		assertEquals("cached text", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		// 11 is the byte count of cached text.
		assertEquals(11, content.getLength());
		content.clear();
		// clear deletes the file and empties the content.
		assertFalse(file.exists());
		assertNull(content.getContent());
	}
}
