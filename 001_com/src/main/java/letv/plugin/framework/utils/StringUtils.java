/*
 * Hands its null, empty or "null" check to the core StringUtils.
 */
package letv.plugin.framework.utils;

public class StringUtils {
	/**
	 * null、空串或"null"
	 */
	public static boolean equalsNull(String str) {
		return com.letv.core.StringUtils.equalsNull(str);
	}
}
