package vms;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Where the tests find MariaDB and memcached: system properties db.url, db.user, db.password and
 * memcached.server, with the services that .ci/run starts as defaults.
 */
public class TestSettings {
	public static DataSource dataSource() {
		return new DriverManagerDataSource(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test"),
				System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
	}

	public static String memcachedServer() {
		return System.getProperty("memcached.server", "127.0.0.1:11211");
	}
}
