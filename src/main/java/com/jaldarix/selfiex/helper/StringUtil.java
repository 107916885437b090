/*
 * Helpers that double double quotes and undo it, and a JSON parse that ignores surrounding
 * whitespace and a leading byte order mark.
 */
package com.jaldarix.selfiex.helper;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringUtil {

	// double quotes are doubled; unescape is the exact inverse
	public static String escape(String s) {
		if (s == null) return null;
		return s.replace("\"", "\"\"");
	}

	public static String unescape(String s) {
		if (s == null) return null;
		return s.replace("\"\"", "\"");
	}

	public static JSONObject parserJSONObject(String s) throws JSONException {
		if (s == null) throw new JSONException("null");
		s = s.trim();
		if (s.startsWith("\uFEFF")) s = s.substring(1).trim();
		return new JSONObject(s);
	}
}
