/*
 * Lazily builds one process-wide Spring context from the XML files that match a classpath pattern,
 * and hands out beans from it. getInstance creates the singleton and, holding the class lock,
 * starts the context if the static field is still empty. The static getBean helpers and
 * MessagesUtil all go through that call. Only the pattern given on the call that creates the
 * instance is used; later calls reuse the existing instance. The inner context subclass logs how
 * long the context lived when it closes.
 */
package vms.common.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.Assert;

import vms.common.util.ValidateUtil;

public class SpringLoader {

	private static final Logger log = LoggerFactory
			.getLogger(SpringLoader.class);
	private static SpringLoader _instance;
	private static SimpleClassPathXmlApplicationContext applicationContext;

	/**
	 * Set before the build so startup can be timed, then set again after success so onClose
	 * measures lifetime from the end of startup.
	 */
	private long startTime;
	/**
	 * Default pattern, kept unless the constructor gets a pattern that ValidateUtil.isNull does
	 * not reject.
	 */
	private String configPattern = "classpath*:spring*.xml";

	private SpringLoader(String pattern) {
		log.info("create instance of springloader");
		if (!ValidateUtil.isNull(pattern)) {
			this.configPattern = pattern;
		}
	}

	public static SpringLoader getInstance() {
		return getInstance(null);
	}

	public static synchronized SpringLoader getInstance(String pattern) {
		if (_instance == null) {
			log.debug("new instantce");
			_instance = new SpringLoader(pattern);
		}

		// Checked apart from the instance so that a failed build, which leaves this field null, is
		// tried again on the next call.
		if (applicationContext == null) {
			log.debug("initApplicationContext");
			_instance.initApplicationContext();
		}
		return _instance;
	}

	private void initApplicationContext() {
		// Precondition: getInstance calls this only while the context field is null.
		Assert.isTrue(applicationContext == null);
		log.info("Initializing Spring root ApplicationContext");
		this.startTime = System.currentTimeMillis();
		try {
			applicationContext = new SimpleClassPathXmlApplicationContext(
					configPattern);
			// Closes the context when the JVM shuts down, which triggers the onClose lifetime log
			// below.
			applicationContext.registerShutdownHook();

			long elapsedTime = System.currentTimeMillis() - this.startTime;
			log.info("ApplicationContext: initialization completed in "
					+ elapsedTime + " ms");
			startTime = System.currentTimeMillis();
		} catch (RuntimeException ex) {
			log.error("Context initialization failed", ex);
			// Rethrown after logging so the caller sees the failure. The field stays null, so a
			// later getInstance tries again.
			throw ex;
		} catch (Error err) {
			log.error("Context initialization failed", err);
			throw err;
		}
	}

	/**
	 * Non-static inner class so that onClose can read the outer instance's startTime.
	 */
	@SuppressWarnings("serial")
	private class SimpleClassPathXmlApplicationContext extends
			ClassPathXmlApplicationContext {
		public SimpleClassPathXmlApplicationContext(String configLocation)
				throws BeansException {
			// Arguments are the config locations, refresh right away, and no parent context, so
			// beans are created inside this constructor.
			super(new String[] { configLocation }, true, null);
		}

		@Override
		public void onClose() {
			super.onClose();

			long ms = System.currentTimeMillis() - startTime;
			log.info("ApplicationContext closed. ApplicationContext survived "
					+ ms + " ms");
		}

		@Override
		public String getDisplayName() {
			return "SpringLoader.SimpleClassPathXmlApplicationContext";
		}
	}

	public static Object getBean(String name) throws BeansException {
		SpringLoader loader = SpringLoader.getInstance();
		return loader.getApplicationContext().getBean(name);
	}

	public static <T> T getBean(Class<T> requiredType) throws BeansException {
		SpringLoader loader = SpringLoader.getInstance();
		return loader.getApplicationContext().getBean(requiredType);
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void closeApplicationContext() {
		if (applicationContext != null) {
			applicationContext.close();
		}
	}
}
