package vms.common.util;

/**
 * Text conversions.
 */
public class ConvertUtil {
	/**
	 * Takes the markup out of the text, e.g. "<b>cb</b>" gives "cb". Null stays null.
	 */
	public static String toPlainText(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("<[^>]*>", "");
	}
}
