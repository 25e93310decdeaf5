package vms.common.db;

/**
 * Checked base of the project's data errors.
 */
public class GenericException extends Exception {
	private static final long serialVersionUID = -2394850219576137612L;

	public GenericException(String message, Throwable e) {
		super(message, e);
	}

	public GenericException(String message) {
		super(message);
	}
}
