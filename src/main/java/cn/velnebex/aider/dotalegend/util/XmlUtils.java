/*
 * Escapes the XML special characters &, ", < and > in a string for output.
 */
package cn.velnebex.aider.dotalegend.util;

/**
 * xml相关的工具类
 */
public final class XmlUtils {

	/**
	 * xml输出转码
	 *
	 * @param string
	 * @return 转码后的内容
	 */
	public static String escapeXml(String string) {
		// null, empty and whitespace-only input all give "", so text made only of spaces is
		// dropped.
		if (string == null || string.equals("") || string.trim().equals("")) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		char c;
		for (int i = 0; i < string.length(); i++) {
			c = string.charAt(i);
			// Each character is handled once, so existing entities are escaped again, e.g. "&lt;"
			// becomes "&amp;lt;"; apostrophes pass through unchanged.
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
