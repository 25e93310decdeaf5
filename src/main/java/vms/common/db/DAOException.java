/*
 * Checked failure of a data-access operation, built from a message and optionally the causing
 * throwable.
 */
package vms.common.db;

/**
 * A DAO operation failed.
 */
public class DAOException extends GenericException {
	private static final long serialVersionUID = 5473316085046153220L;

	public DAOException(String message, Throwable e) {
		super(message, e);
	}

	public DAOException(String message) {
		super(message);
	}
}
