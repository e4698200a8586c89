package org.talnolin.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @description : String Utility
 */
public class TainStringTools {

	/**
	 * now, in the pattern (e.g. yyyyMMddHHmmss)
	 */
	public static String getDateTime(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	/**
	 * flag '-' left-justified, '+' right-justified; padded with spaces and cut to exactly size
	 */
	public static String justify(String text, char flag, int size) {
		String str = String.format("%" + (flag == '-' ? "-" : "") + size + "s", text);
		return flag == '-' ? str.substring(0, size) : str.substring(str.length() - size);
	}

	/**
	 * key=value pairs joined by '&', URL-encoded in UTF-8
	 */
	public static String mapToQueryString(Map<String, String> map) {
		return map.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
	}
}


//[EOF]
