package org.talnolin.infos;

import java.util.Map;

import lombok.Data;

/**
 * One HTTP call: what HTTPSUrlConnection sends and what it writes back
 */
@Data
public class HttpInfo {
	private String url;
	private String path;
	private String method;
	private Map<String, String> header;
	/**
	 * query parameters (GET) or form parameters (x-www-form-urlencoded POST)
	 */
	private Map<String, String> params;
	/**
	 * JSON body (POST)
	 */
	private String jsonParams;
	private int statusCode;
	private String message;
	private StringBuffer response;
}


//[EOF]
