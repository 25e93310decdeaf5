package vms.common.util;

/**
 * Checks on values given by callers.
 */
public class ValidateUtil {
	/**
	 * True for null or a string that is empty or blank.
	 */
	public static boolean isNull(Object value) {
		return value == null || (value instanceof String && ((String) value).trim().length() == 0);
	}

	/**
	 * True when the whole text is a decimal int, e.g. "120"; "2m" is not.
	 */
	public static boolean isInt(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
