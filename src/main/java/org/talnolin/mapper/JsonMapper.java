/*
 * Keeps a static map of transaction layouts (TrxInfo keyed by code) loaded from JSON resources,
 * and converts between JSON bodies and fixed-width euc-kr records using a layout's request or
 * response field list. init must fill the map before the converters are used. jsonToStream writes
 * each field padded to its size, and streamToJson reads the same fields back by advancing a byte
 * offset, so both depend on identical field order, sizes and array maximums. The header helpers
 * always use the layout with code "API". The ObjectMapper and the map are static and shared by all
 * callers.
 */
package org.talnolin.mapper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.talnolin.trx.Field;
import org.talnolin.trx.TrxInfo;
import org.talnolin.types.FieldType;
import org.talnolin.utils.TainStringTools;

public class JsonMapper {
	
	/**
	 * Used only by _init.
	 */
	private static String filesPath = null;
	private static ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * A layout loaded later with the same code replaces the earlier one.
	 */
	private static Map<String, TrxInfo> mapTrx = new HashMap<String, TrxInfo>();
	
	
	/**
	 * Lists the classpath directory json03, keeps files named trx_*.json in sorted order and loads
	 * each one. A file that fails to parse is printed and skipped.
	 */
	@Deprecated
	public static void _init() throws Exception {
		filesPath = "json03";
		ClassPathResource resource = new ClassPathResource(filesPath);
		List<Path> lstFiles;
		try (Stream<Path> files = Files.list(Paths.get(resource.getURI()))) {
			lstFiles = files.
				filter(p -> p.getFileName().toString().startsWith("trx_"))
				.filter(p -> p.getFileName().toString().endsWith(".json"))
				.sorted()
				.collect(Collectors.toList());
		}
		
		if (false) {
			lstFiles.forEach(p -> System.out.println(">>> " + p.toFile().getPath()));
		}
		
		lstFiles.forEach(p -> {
			try {
				File file = new File(p.toFile().getPath());
				TrxInfo loaded = objectMapper.readValue(file, TrxInfo.class);
				
				mapTrx.put(loaded.getCode(), loaded);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		if (false) { // API Test
			TrxInfo trxInfo = mapTrx.get("API");
			JsonNode node = objectMapper.valueToTree(trxInfo);
			System.out.println(">>> " + node.toPrettyString());
		}
		
	} // @Deprecated end-of function _init
	
	/**
	 * Resolves pattern through the loader, which accepts Spring location patterns. A parse failure
	 * throws and stops loading the remaining resources, but layouts already put stay in the map.
	 */
	public static void init(ResourceLoader resourceLoader, String pattern) throws Exception {
		Resource[]	resources = ResourcePatternUtils.getResourcePatternResolver(resourceLoader).getResources(pattern);
		

		for (Resource resource : resources) {
			String content = readResourceContent(resource);
			
			if (false) { // read contents from resource
				System.out.println(">>>>> " + content);
			}
			
			TrxInfo trxInfo = objectMapper.readValue(content, TrxInfo.class);
			mapTrx.put(trxInfo.getCode(), trxInfo);
		}
	}
	
	/**
	 * readLine drops line terminators, so the lines are joined with no separator.
	 */
	private static String readResourceContent(Resource resource) throws IOException {
		try (InputStream inputStream = resource.getInputStream();
			 InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
			
			StringBuilder contentBuilder = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				contentBuilder.append(line);
			}
			return contentBuilder.toString();
		} // end-of try-resource
	}
	
	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	
	/**
	 * Returns null for a code that was never loaded.
	 */
	public static TrxInfo getTrxInfo(String code) {
		return mapTrx.get(code);
	}
	
	/**
	 * Parses a JSON object into a map whose values are strings.
	 */
	public static Map<String, String> getParams(String jsonString) throws Exception {
		return objectMapper.readValue(jsonString, new TypeReference<Map<String,String>>() {});
	}
	
	public static JsonNode strJsonToNode(String strJson) throws Exception {
		return objectMapper.readTree(strJson);
	}
	
	// STREAM 생성 - code(API), reqres(REQ/RES)) 사용
	public static String jsonToStream(String code, String reqres, String resStrJson) throws Exception {
		// An unknown code, or a reqres other than REQ or RES in any case, makes the method return
		// null.
		TrxInfo trxInfo = mapTrx.get(code);
		
		if (trxInfo == null) return null;
		
		List<Field> fields = null;
		
		switch (reqres.toUpperCase()) {
		case "REQ":
			fields = trxInfo.getReqFields();
			break;			
		case "RES":
			fields = trxInfo.getResFields();
			break;			
		default:
			return null;
		}
		
		JsonNode dataNode = objectMapper.readTree(resStrJson);
		StringBuffer sb = new StringBuffer();
		
		// The ARRCNT field must come before its ARROBJ field in the layout, because this count
		// decides which array slots are filled.
		int iArrCount = 0;

		JsonNode fldNode;
		
		for (Field fld : fields) {
			// A field absent from the JSON is written as blanks of its full size.
			fldNode = dataNode.get(fld.getFieldName()); 
			String sText = null;

			switch (fld.getType()) {
				case STRING: 
				{
					sText = fldNode == null ? "" : fldNode.asText(); 
					sb.append( getFormatStr(fld.getSize(), sText, fld.getType()));
					break;
				}
				case NUMBER:
				{
					// asLong drops any fraction, so 12.7 is written as "12".
					sText = fldNode == null ? "" : String.valueOf(fldNode.asLong()); 
					sb.append( getFormatStr(fld.getSize(), sText, fld.getType()));
					break;
				}
				case NUMDBL: 
					// Always two decimals, so 3.14159 is written as "3.14".
					sText = fldNode == null ? "" : String.format("%.2f", fldNode.asDouble()); 
					sb.append( getFormatStr(fld.getSize(), sText, fld.getType()));
					break;
				case ARRCNT: 
				{
					iArrCount = fldNode == null ? 0 : fldNode.asInt();
					sText = fldNode == null ? "" : String.valueOf(fldNode.asLong()); 
					sb.append( getFormatStr(fld.getSize(), sText, fld.getType()));
					break;
				}
				
				case ARROBJ: 
				{
					
					JsonNode nodeArrItem = null;
					String sArrText = null;
					
					// All arrMax slots are always written, with unused ones and fields missing from
					// an item blank, to keep the record length fixed. The count must not exceed the
					// JSON array's length, or fldNode.get(i) returns null. Items beyond arrMax are
					// ignored.
					for (int i = 0; i < fld.getArrMax(); i++) {
						
						List<Field> arrFields = fld.getArrFields();
						for (Field arrFld : arrFields) { // 배열 Item 내 Field
							if (i >= iArrCount) 
								nodeArrItem = null;
							else
								nodeArrItem = fldNode.get(i).get(arrFld.getFieldName());
							
							sArrText = null;
							switch (arrFld.getType()) {
								case STRING: {
									if (i >= iArrCount || nodeArrItem == null) sArrText = ""; else sArrText = nodeArrItem.asText(); 
									sb.append( getFormatStr(arrFld.getSize(), sArrText, arrFld.getType()));
									break;
								}
								case NUMBER: {
									if (i >= iArrCount || nodeArrItem == null) sArrText = ""; else sArrText = String.valueOf(nodeArrItem.asLong()); 
									sb.append( getFormatStr(arrFld.getSize(), sArrText, arrFld.getType()));
									break;
								}
								case NUMDBL: { 
									if (i >= iArrCount || nodeArrItem == null) sArrText = ""; else sArrText = String.format("%.2f", nodeArrItem.asDouble()); 
									sb.append( getFormatStr(arrFld.getSize(), sArrText, arrFld.getType()));
									break;
								}
								// Other field types inside an array item write nothing and add no
								// width to the record.
								default:
									break;
							}
						}
					}
					break;
				}
				default:
					break;
			}
		}
		return sb.toString();
	}

	// STRING is left-justified, other types right-justified, cut to len bytes in euc-kr
	private static String getFormatStr(int len, String text, FieldType type) throws Exception {
		// Pads to len characters, for example len 5 gives "AB   " for STRING "AB" and "   42" for
		// NUMBER "42". Each character encodes to at least one euc-kr byte, so the byte array is
		// never shorter than len. STRING keeps the first len bytes and other types keep the last
		// len bytes, so number "12345" with len 3 becomes "345".
		String format = "%" + ("STRING".equals(type.name()) ? "-" : "") + String.valueOf(len) + "s";
		String strFormat = String.format(format, text);
		byte[] byteFormat =strFormat.getBytes("euc-kr");
		
		String retStr = null;
		int offset;
		
		switch (type) {
		case STRING:
			offset = 0;
			retStr = new String(byteFormat, offset, len, "euc-kr");
			break;
		default:
			offset = byteFormat.length - len;
			retStr = new String(byteFormat, offset, len, "euc-kr");
			break;
		}
		return retStr;
	}
	
	public static JsonNode streamToJson(String code, String reqres, String reqStream) throws Exception {
		TrxInfo trxInfo = mapTrx.get(code);
		
		if (trxInfo == null) return null;
		
		List<Field> fields = null;
		
		switch (reqres.toUpperCase()) {
			case "REQ": 
				fields = trxInfo.getReqFields();
				break;			
			case "RES":
				fields = trxInfo.getResFields();
				break;			
			default:
				return null;
		}
		
		ObjectNode	objNode = objectMapper.createObjectNode();
		// Offsets count euc-kr bytes, which matches the byte widths that getFormatStr produces.
		byte[] bytStream =reqStream.getBytes("euc-kr");
		
		String strValue = null;
		int offset = 0;
		int arrCount = 0;
		int arrMax = 0;
		
		for (Field fld : fields) {
			switch (fld.getType()) {
				case STRING:
					strValue = getStrValue(bytStream, offset, fld.getSize());
					offset += fld.getSize();
					objNode.put(fld.getFieldName(), strValue);
					break;
				case NUMBER:
					strValue = getStrValue(bytStream, offset, fld.getSize());
					offset += fld.getSize();
					// An all-blank field trims to an empty string, and Long.valueOf throws
					// NumberFormatException on it.
					objNode.put(fld.getFieldName(), Long.valueOf(strValue));
					break;
				case NUMDBL:
					strValue = getStrValue(bytStream, offset, fld.getSize());
					offset += fld.getSize();
					objNode.put(fld.getFieldName(), Double.valueOf(strValue));
					break;
				case ARRCNT:
					strValue = getStrValue(bytStream, offset, fld.getSize());
					offset += fld.getSize();
					// Kept for the following ARROBJ field, which uses it to decide which slots
					// become JSON items.
					arrCount = Integer.valueOf(strValue);
					objNode.put(fld.getFieldName(), arrCount);
					break;
				case ARROBJ: {
					arrMax = fld.getArrMax();
					ArrayNode	arrNode = objectMapper.createArrayNode();
					
					// Every arrMax slot is read so that the offset stays aligned with the fixed
					// layout, but only the first arrCount slots are added. For example, arrMax 3,
					// arrCount 1 and a 10-byte item consume 30 bytes and yield one object.
					for (int i = 0; i < arrMax; i++) {
						ObjectNode objArrNode = objectMapper.createObjectNode();
						List<Field> arrFields = fld.getArrFields();
						
						for (Field arrFld : arrFields) { // 배열 Item 내 Field
							strValue = getStrValue(bytStream, offset, arrFld.getSize());
							offset += arrFld.getSize();
							
							switch (arrFld.getType()) { 
								case STRING:
									if (i < arrCount) objArrNode.put(arrFld.getFieldName(), strValue);
									break;
								case NUMBER:
									if (i < arrCount) objArrNode.put(arrFld.getFieldName(), Long.valueOf(strValue));
									break;
								case NUMDBL:
									if (i < arrCount) objArrNode.put(arrFld.getFieldName(), Double.valueOf(strValue));
									break;
								default:
									break;
							}
						}
						if (i < arrCount) arrNode.add(objArrNode);
					}
					objNode.set(fld.getFieldName(), arrNode);
					break;
				}
				default:
					// Fields of other types consume no bytes and add no key.
					continue;
			}
		}
				
		return objNode;
		
	}
	
	/**
	 * Throws if the record is shorter than offset plus length. trim removes the padding on both
	 * sides.
	 */
	private static String getStrValue(byte[] byteData, int offset, int length) throws Exception {
		return new String(byteData, offset, length, "euc-kr").trim();
	}
	
	//========================================
	public static ObjectNode getNodeFromHdrTrxInfo(String reqres) throws Exception {
		TrxInfo trxInfo = mapTrx.get("API");
		
		List<Field> fields = null;
		
		switch (reqres.toUpperCase()) {
			case "REQ": 
				fields = trxInfo.getReqFields();
				break;			
			case "RES":
				fields = trxInfo.getResFields();
				break;			
			default:
				return null;
		}
		
		ObjectNode objectNode = objectMapper.createObjectNode();
		
		for (Field fld : fields) {
			String fieldName = fld.getFieldName();
			int size = fld.getSize();
			String testValue = fld.getTestValue();
					
			objectNode.put(fieldName, TainStringTools.justify(testValue, '-', size));
		}
		return objectNode;
		
	}

	/**
	 * Cuts the header by character counts with substring, unlike streamToJson, which counts euc-kr
	 * bytes, and leaves the values untrimmed. For example, sizes 4 and 3 split "ABCDREQ" into
	 * "ABCD" and "REQ". A stream shorter than the total header size throws.
	 */
	public static ObjectNode getNodeFromHdrStream(String reqres, String stream) throws Exception {
		TrxInfo trxInfo = mapTrx.get("API");
		List<Field> fields = null;
		
		switch (reqres.toUpperCase()) {
			case "REQ": 
				fields = trxInfo.getReqFields();
				break;			
			case "RES":
				fields = trxInfo.getResFields();
				break;			
			default:
				return null;
		}
		
		ObjectNode objectNode = objectMapper.createObjectNode();
		
		int offset = 0;
		for (Field fld : fields) {
			
			String fieldName = fld.getFieldName();
			int size = fld.getSize();
			String value = stream.substring(offset, offset + size);
			
			objectNode.put(fieldName, value);
			offset += size;
		}
		return objectNode;
		
	}

	/**
	 * Produces the same justified test values as getNodeFromHdrTrxInfo, concatenated in field
	 * order.
	 */
	public static String getStreamFromHdrTrxInfo(String reqres) throws Exception {
		TrxInfo trxInfo = mapTrx.get("API");
		List<Field> fields = null;
		
		switch (reqres.toUpperCase()) {
			case "REQ": 
				fields = trxInfo.getReqFields();
				break;			
			case "RES":
				fields = trxInfo.getResFields();
				break;			
			default:
				return null;
		}
		
		StringBuffer sb = new StringBuffer();

		for (Field fld : fields) {
			String testValue = fld.getTestValue();
			int size = fld.getSize();
			
			sb.append(TainStringTools.justify(testValue, '-', size));
		}
		
		return sb.toString();
	}	

	/**
	 * Every header field must be present in objectNode; a missing one makes get return null and
	 * asText throw.
	 */
	public static String getStreamFromHdrNode(String reqres, ObjectNode objectNode) throws Exception {
		TrxInfo trxInfo = mapTrx.get("API");
		List<Field> fields = null;
		
		switch (reqres.toUpperCase()) {
			case "REQ": 
				fields = trxInfo.getReqFields();
				break;			
			case "RES":
				fields = trxInfo.getResFields();
				break;			
			default:
				return null;
		}
		
		StringBuffer sb = new StringBuffer();

		for (Field fld : fields) {
			String fieldName = fld.getFieldName();
			String value = objectNode.get(fieldName).asText();
			int size = fld.getSize();
			
			sb.append(TainStringTools.justify(value, '-', size));
		}
		
		return sb.toString();
	}	
	
	/**
	 * Returns characters 4 to 6 upper-cased, so "ABCDreq..." gives "REQ"; a stream shorter than 7
	 * characters throws.
	 */
	public static String getReqResFromHdrStream(String stream) {
		return stream.substring(4, 7).toUpperCase();  
	}
	
	/**
	 * Unlike the stream version, the value is returned without upper-casing.
	 */
	public static String getReqResFromHdrNode(ObjectNode objectNode) {
		return objectNode.get("trx_reqres").asText();
	}
	
}
