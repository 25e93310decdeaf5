/*
 * DAOException subtype for errors while running queries, with or without a cause.
 */
package vms.common.db;

public class QueryException extends DAOException {
	private static final long serialVersionUID = -8517799443798132640L;

	public QueryException(String message, Throwable e) {
		super(message, e);
	}

	public QueryException(String message) {
		super(message);
	}
}
