/*
 * Converts text or objects to int or long. Null or unparsable input gets the given default, or 0
 * when no default is passed.
 */
package jp.valsarel.common.util;

/**
 * 数値変換ユーティリティ。null、空白、変換できない値は既定値になります。
 */
public class NumberUtility {

	public int parseInt(String value) {
		return parseInt(value, 0);
	}

	public int parseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// The text is trimmed first, so " 42 " parses to 42, while "4 2" throws and falls back
			// to the default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public long parseLong(Object value) {
		return parseLong(value, 0L);
	}

	public long parseLong(Object value, long defaultValue) {
		// Any Number is narrowed with longValue and never parsed, so a Double of 2.9 yields 2.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
