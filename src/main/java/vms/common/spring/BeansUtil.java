/*
 * Static shortcuts that fetch beans by name or by type from SpringLoader, which builds the shared
 * context on first use.
 */
package vms.common.spring;

import org.springframework.beans.BeansException;

public class BeansUtil {
	public static Object getBean(String name) throws BeansException {
		return SpringLoader.getBean(name);
	}

	public static <T> T getBean(Class<T> requiredType) throws BeansException {
		return SpringLoader.getBean(requiredType);
	}
}
