/*
 * Abstract base that joins Spring's JdbcDaoSupport with the IDAO contract for JdbcEntity types and
 * shares one logger.
 */
package vms.common.db.jdbc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import vms.common.db.IDAO;

/**
 * 通用DAO抽象类
 */
public abstract class GenericJdbcDao<T extends JdbcEntity> extends JdbcDaoSupport implements IDAO<T> {

	/**
	 * Named after this class, so log lines from every subclass appear under this category.
	 */
	protected Logger log = LoggerFactory.getLogger(GenericJdbcDao.class);
}
