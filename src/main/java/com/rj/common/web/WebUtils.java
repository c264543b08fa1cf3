package com.rj.common.web;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.Cookie;

// Helpers for servlet requests.
public class WebUtils {
	// The cookie of that name, or null; cookies is null when the request carries none.
	public static Cookie getCookie(Cookie[] cookies, String name) {
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name))
					return cookie;
			}
		}
		return null;
	}

	// "k1=v1&k2=v2" to a map of URL-decoded keys and values; a pair without "=" maps to "".
	public static HashMap<String, String> parseValues(String query) {
		HashMap<String, String> values = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}
}
