/*
 * Checks that BeansUtil serves the keyGenerator bean from the Spring XML on the classpath, by name
 * and by type as the same instance. It also checks that MessagesUtil fills message arguments and
 * returns an unknown key unchanged.
 */
package vms.common.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Locale;

import org.junit.Test;

import vms.cache.support.GeneralKeyGenerator;

public class SpringLoaderTest {

	@Test
	public void beansAndMessagesFromTheSpringXmlOnTheClasspath() {
		GeneralKeyGenerator byName = (GeneralKeyGenerator) BeansUtil.getBean("keyGenerator");
		// The configured bean has 60, not the 1200 default a new generator has.
		assertEquals(60, byName.getDefaultCacheTime());
		assertSame(byName, BeansUtil.getBean(GeneralKeyGenerator.class));

		assertEquals("Hello Bob", MessagesUtil.getMessage("greeting", new Object[] { "Bob" }, Locale.ROOT));
		// An unknown key comes back as itself instead of throwing.
		assertEquals("no.such.key", MessagesUtil.getMessage("no.such.key"));
	}
}
