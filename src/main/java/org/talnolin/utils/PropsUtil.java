package org.talnolin.utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * @description : Resource Properties Utility
 */
public class PropsUtil {

	private static Map<String, Properties> mapProp = null;
	
	/**
	 * properties value get by key
	 */
	public static String get(String prop, String key) {
		// Stays empty when the file cannot be loaded; a loaded file lacking the key yields null.
		String value = "";
		if (load(prop)) {
			value = mapProp.get(prop).getProperty(key);
		}
		return value;
	}
	
	/**
	 * properties load
	 */
	private static boolean load(String prop) {
		boolean result = false;
		if (mapProp == null) {
			init();
		}
		
		//name check
		if (mapProp.containsKey(prop)) { 
			result = true;
			return result; 
		}

		StringBuilder sb = new StringBuilder();
		Properties properties = new Properties();
		try {
			// A dotless name resolves relative to this class's package; a dotted name becomes a
			// path, e.g. org.talnolin.props.PropsObject to org/talnolin/props/PropsObject.properties.
			if (prop.indexOf(".") < 0) {
				//simple name
				sb.append(prop).append(".properties");
				try (InputStream is = PropsUtil.class.getResourceAsStream(sb.toString())) {
					properties.load(is);
					mapProp.put(prop, properties);
				}
			}
			else {
				//match java FullName(java package.class); resource paths always use '/'
				sb.append(prop.replace('.', '/')).append(".properties");
				try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(sb.toString())) {
					properties.load(is);
					mapProp.put(prop, properties);
				}
			}
			result = true;
		} catch (Exception e) {
			// A missing resource makes Properties.load throw; nothing is cached, so the next call
			// tries again.
			e.printStackTrace();
		}
						
		return result;
	}
	
	/**
	 * properties container map init
	 */
	private static void init() {
		mapProp = new HashMap<String, Properties>();
		
		if (true) {
			applicationProperties();
		}
	}
	
	/**
	 * Application properties load
	 */
	private static void applicationProperties() {

	}
}


//[EOF]
