/*
 * Checks the order in which RequestDispatcher picks a handler for a URL: an exact match, then
 * regex mappings, then the longest matching prefix, then the "/" mapping, and null when none
 * applies.
 */
package torbedex.server;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import torbedex.server.support.DirectHttpHandler;

public class RequestDispatcherTest {

	@Test
	public void exactThenRegexThenLongestPrefixThenRoot() {
		RequestDispatcher dispatcher = new RequestDispatcher();
		IHttpHandler root = new DirectHttpHandler();
		IHttpHandler exact = new DirectHttpHandler();
		IHttpHandler regex = new DirectHttpHandler();
		IHttpHandler shortPrefix = new DirectHttpHandler();
		IHttpHandler longPrefix = new DirectHttpHandler();
		// The mappings are added in a mixed order, so the asserted choices come from priority, not
		// from when each was added.
		dispatcher.addMapping("/", root);
		dispatcher.addMapping("/data/(.*)\\.json$", regex);
		dispatcher.addMapping("/data/exact.json", exact);
		dispatcher.addMapping("/data", shortPrefix);
		dispatcher.addMapping("/data/files", longPrefix);

		assertSame(exact, dispatcher.findHandlerByUrl(null, "/data/exact.json", null));
		// This URL also has the prefixes /data/files and /data, yet the regex wins over both.
		assertSame(regex, dispatcher.findHandlerByUrl(null, "/data/files/x.json", null));
		// A .txt path fails the regex, and of the two matching prefixes the longer one,
		// /data/files, wins.
		assertSame(longPrefix, dispatcher.findHandlerByUrl(null, "/data/files/x.txt", null));
		assertSame(shortPrefix, dispatcher.findHandlerByUrl(null, "/data/x.txt", null));
		assertSame(root, dispatcher.findHandlerByUrl(null, "/other", null));
	}

	@Test
	public void regexMappingsAreTriedInTheOrderAdded() {
		RequestDispatcher dispatcher = new RequestDispatcher();
		IHttpHandler version = new DirectHttpHandler();
		IHttpHandler content = new DirectHttpHandler();
		IHttpHandler data = new DirectHttpHandler();
		dispatcher.addMapping("/data/VersionCheck\\.(xml|htm|do|json)$", version);
		dispatcher.addMapping("/data/content/(.*)\\.(xml|htm|do|json)$", content);
		// The general pattern also matches the two URLs above, so only its later addition lets the
		// specific patterns win.
		dispatcher.addMapping("/data/(.*)\\.(xml|htm|do|json)$", data);
		assertSame(version, dispatcher.findHandlerByUrl(null, "/data/VersionCheck.xml", null));
		assertSame(content, dispatcher.findHandlerByUrl(null, "/data/content/a.json", null));
		assertSame(data, dispatcher.findHandlerByUrl(null, "/data/debug.json", null));
	}

	@Test
	public void noMatchWithoutRootGivesNull() {
		RequestDispatcher dispatcher = new RequestDispatcher();
		dispatcher.addMapping("/test.do", new DirectHttpHandler());
		// No "/" mapping exists here, so nothing catches the miss.
		assertNull(dispatcher.findHandlerByUrl(null, "/other", null));
	}
}
