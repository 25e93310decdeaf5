/*
 * Signals invalid entity metadata, such as a missing or unsupported property type, as a
 * GenericException.
 */
package vms.common.db;

public class EntityException extends GenericException {
	private static final long serialVersionUID = 3690758401550529586L;

	public EntityException(String message, Throwable e) {
		super(message, e);
	}

	public EntityException(String message) {
		super(message);
	}
}
