/*
 * Resolves message keys through the shared Spring ApplicationContext. The shorter overloads pass
 * no arguments and the JVM default locale.
 */
package vms.common.spring;

import java.util.Locale;

import org.springframework.context.ApplicationContext;

public class MessagesUtil {
	public static String getMessage(String key) {
		Locale locale = Locale.getDefault();
		return MessagesUtil.getMessage(key, new Object[] {}, locale);
	}

	public static String getMessage(String key, Object[] obj, Locale locale) {
		// Using the key as the default message means an unresolved key comes back unchanged
		// instead of raising an exception.
		return getMessage(key, obj, key, locale);
	}

	public static String getMessage(String key, Object[] obj,
			String defaultMessage, Locale locale) {
		ApplicationContext context = SpringLoader.getInstance()
				.getApplicationContext();
		return context.getMessage(key, obj, defaultMessage, locale);
	}
}
