package vms.common.db.jdbc;

import vms.common.db.DAOException;

/**
 * A JDBC statement or its mapping failed.
 */
public class JdbcException extends DAOException {
	private static final long serialVersionUID = -1726583347806412955L;

	public JdbcException(String message, Throwable e) {
		super(message, e);
	}

	public JdbcException(String message) {
		super(message);
	}
}
