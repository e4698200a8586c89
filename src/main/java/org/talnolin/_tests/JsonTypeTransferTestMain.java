/*
 * Reads transaction layouts from JSON files on the classpath and uses them to turn field values
 * into a fixed-length text stream and back. getTrxInfo loads each "trx_*.json" file in the json03
 * folder into a TrxInfo keyed by its code. test03 and test04 turn the "API" entry into a Jackson
 * tree and walk its "reqFields" and "resFields" arrays, whose entries carry fieldName, size and
 * testValue. Each field value goes through TainStringTools.justify, and the joined values are cut
 * back into fields using the same sizes. test01 and test02 only print Jackson conversions and a
 * formatted time.
 */
package org.talnolin._tests;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.io.ClassPathResource;
import org.talnolin.trx.TrxInfo;
import org.talnolin.utils.CurrentInfo;
import org.talnolin.utils.Sleep;
import org.talnolin.utils.TainStringTools;

public class JsonTypeTransferTestMain {

	public static void main(String[] args) throws Exception {

		System.out.printf("DEV-20230416 >>>>> %s %s\n", CurrentInfo.get(), LocalDateTime.now());

		// A block guarded by Boolean.TRUE runs and one guarded by !Boolean.TRUE is skipped, so all
		// four tests run in order. test03 and test04 each reload the files themselves.
		if (Boolean.TRUE) { test01(); }
		if (Boolean.TRUE) { test02(); }
		if (Boolean.TRUE) { test03(); }
		if (Boolean.TRUE) { test04(); }

	}

	/**
	 * Shared by the tests for building and converting nodes. getTrxInfo makes and uses its own
	 * local mapper instead.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();

	private static void test01() throws Exception {

		System.out.printf("DEV-20230416 >>>>> %s\n", CurrentInfo.get());
		
		ObjectNode jsonNode = objectMapper.createObjectNode();
		
		jsonNode.put("field_1", "Hello, world");
		jsonNode.put("field_2", 123.45);
		jsonNode.put("field_3", "12345.67");
		
		// Jackson converts between node types on read: the double 123.45 prints as "123.45", and
		// the text "12345.67" parses to the double 12345.67.
		System.out.println(">>>>> " + jsonNode.get("field_2").asText());
		System.out.println(">>>>> " + jsonNode.get("field_3").asDouble());
		System.out.println(">>>>> " + jsonNode.get("field_3").asText());


		System.out.println(">>>>> " + jsonNode.toPrettyString());

	}

	private static void test02() throws Exception {

		System.out.printf("DEV-20230421 >>>>> %s\n", CurrentInfo.get());
		
		System.out.println(">>>>> " + TainStringTools.getDateTime("yyyy-MM-dd HH:mm:ss.SSS"));

	}

	/**
	 * Fills a node from the test values of the "reqFields" of the API transaction,
	 * overrides the header fields and joins the values in "resFields" order into a fixed-length stream.
	 */
	private static void test03() throws Exception {

		System.out.printf("DEV-20230421 >>>>> %s\n", CurrentInfo.get());

		Map<String, TrxInfo> mapTrx = getTrxInfo();

		// valueToTree turns the bean into a tree, so the field lists can be read as ArrayNode
		// entries by name rather than through getters.
		JsonNode jsonHdrNode = objectMapper.valueToTree(mapTrx.get("API"));
		if (!Boolean.TRUE) { System.out.println("jsonNode >>> " + jsonHdrNode.toPrettyString()); }

		if (!Boolean.TRUE) { System.out.println("reqFields >>> " + jsonHdrNode.get("reqFields").toPrettyString()); }

		ObjectNode objResNode = objectMapper.createObjectNode();

		ArrayNode arrReqNode = (ArrayNode) jsonHdrNode.get("reqFields");
		String strValue = null;
		// Each request field name maps to its justified testValue. If two entries share a
		// fieldName, the later entry's value replaces the earlier one.
		for (int i = 0; i < arrReqNode.size(); i++) {
			JsonNode node = arrReqNode.get(i);
			strValue = TainStringTools.justify(node.get("testValue").asText(), '-', node.get("size").asInt());
			objResNode.put(node.get("fieldName").asText(), strValue);
		}
		if (Boolean.TRUE) { System.out.println("objNode >>> " + objResNode.toPrettyString()); }

		// These header values are put without justify. They are justified to their sizes only when
		// the stream is built below.
		objResNode.put("trx_code", "012");
		objResNode.put("trx_reqres", "RES");
		objResNode.put("trx_dt", TainStringTools.getDateTime("yyyyMMddHHmmss"));

		if (Boolean.TRUE) { System.out.println("objNode >>> " + objResNode.toPrettyString()); }

		ArrayNode arrResNode = (ArrayNode) jsonHdrNode.get("resFields");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arrResNode.size(); i++) {
			JsonNode node = arrResNode.get(i);
			// Every fieldName in resFields must already be in objResNode, either from reqFields or
			// from the three header overrides; otherwise get returns null and asText throws a
			// NullPointerException.
			strValue = objResNode.get(node.get("fieldName").asText()).asText();
			strValue = TainStringTools.justify(strValue, '-', node.get("size").asInt());
			sb.append(strValue);
		}
		String res = sb.toString();

		System.out.printf("stream >>> (%d)'%s'\n", res.length(), res);

	}


	private static void test04() throws Exception {

		System.out.printf("DEV-20230421 >>>>> %s\n", CurrentInfo.get());

		Map<String, TrxInfo> mapTrx = getTrxInfo();

		StringBuffer sb = null;

		String code = "API";
		JsonNode jsonNode = objectMapper.valueToTree(mapTrx.get(code));
		if (!Boolean.TRUE) { System.out.println(">>>>> " + jsonNode.toPrettyString()); }

		ObjectNode objReqNode = objectMapper.createObjectNode();
		if (Boolean.TRUE) {
			String toCode = "012";
			String toReqRes = "REQ";
			String toDt = TainStringTools.getDateTime("yyyyMMddHHmmss");
			String toUsrKey = "20230424-00123";
			ArrayNode arrReqNode = (ArrayNode) jsonNode.get("reqFields");
			for (JsonNode node : arrReqNode) {
				String fieldName = node.get("fieldName").asText();
				String testValue = node.get("testValue").asText();
				int size = node.get("size").asInt();
				// The four header fields take fixed or current values instead of testValue, and
				// usr_key is filled with '+' where the others use '-'.
				switch (fieldName) {
					case "trx_code": objReqNode.put(fieldName, TainStringTools.justify(toCode, '-', size)); break;
					case "trx_reqres": objReqNode.put(fieldName, TainStringTools.justify(toReqRes, '-', size)); break;
					case "trx_dt": objReqNode.put(fieldName, TainStringTools.justify(toDt, '-', size)); break;
					case "usr_key": objReqNode.put(fieldName, TainStringTools.justify(toUsrKey, '+', size)); break;
					default: objReqNode.put(fieldName, TainStringTools.justify(testValue, '-', size)); break;
				}
			}
			if (Boolean.TRUE) { System.out.println("REQ >>>>> " + objReqNode.toPrettyString()); }
		}

		if (Boolean.TRUE) {
			sb = new StringBuffer();
			// ObjectNode keeps insertion order, so the values join in reqFields order; a
			// duplicated name keeps its first position.
			Iterator<String> iter = objReqNode.fieldNames();
			while (iter.hasNext()) { sb.append(objReqNode.get(iter.next()).asText()); }
			if (Boolean.TRUE) {
				System.out.printf("REQ >>>>> (%d) '%s'\n", sb.toString().length(), sb.toString());
			}
		}

		if (Boolean.TRUE) {
			ObjectNode objNode = objectMapper.createObjectNode();
			String stream = sb.toString();
			int offset = 0;
			ArrayNode arrReqNode = (ArrayNode) jsonNode.get("reqFields");
			for (JsonNode node : arrReqNode) {
				String fieldName = node.get("fieldName").asText();
				int size = node.get("size").asInt();
				// Offsets advance by each field's size, so the stream must hold each value at
				// exactly its size. For example, with sizes 3 and 3, "012REQ" splits into "012" at
				// 0–3 and "REQ" at 3–6. A shorter stream makes substring throw.
				String value = stream.substring(offset, offset + size);
				objNode.put(fieldName, value);
				offset += size;
			}
			if (Boolean.TRUE) { System.out.println("REQ >>>>> " + objNode.toPrettyString()); }
		}


		Sleep.run(3000);


		ObjectNode objResNode = objectMapper.createObjectNode();
		if (Boolean.TRUE) {
			ArrayNode arrResNode = (ArrayNode) jsonNode.get("resFields");
			for (JsonNode node : arrResNode) {
				String fieldName = node.get("fieldName").asText();
				String testValue = node.get("testValue").asText();
				int size = node.get("size").asInt();
				switch (fieldName) {
					// The response echoes trx_code and usr_key from the request node, so reqFields
					// must contain both names or get returns null.
					case "trx_code": objResNode.put(fieldName, TainStringTools.justify(objReqNode.get("trx_code").asText(), '-', size)); break;
					case "trx_reqres": objResNode.put(fieldName, TainStringTools.justify("RES", '-', size)); break;
					case "trx_dt": objResNode.put(fieldName, TainStringTools.justify(TainStringTools.getDateTime("yyyyMMddHHmmss"), '-', size)); break;
					case "usr_key": objResNode.put(fieldName, TainStringTools.justify(objReqNode.get("usr_key").asText(), '+', size)); break;
					default: objResNode.put(fieldName, TainStringTools.justify(testValue, '-', size)); break;
				}
			}
			if (Boolean.TRUE) { System.out.println("RES >>>>> " + objResNode.toPrettyString()); }
		}

		if (Boolean.TRUE) {
			sb = new StringBuffer();
			// fields() walks entries in insertion order, matching the resFields order used to
			// build the node.
			Iterator<Map.Entry<String, JsonNode>> iter = objResNode.fields();
			while (iter.hasNext()) { sb.append(iter.next().getValue().asText()); }
			if (Boolean.TRUE) {
				System.out.printf("RES >>>>> (%d) '%s'\n", sb.toString().length(), sb.toString());
			}
		}

		if (Boolean.TRUE) {
			ObjectNode objNode = objectMapper.createObjectNode();
			String stream = sb.toString();
			int offset = 0;
			ArrayNode arrResNode = (ArrayNode) jsonNode.get("resFields");
			for (JsonNode node : arrResNode) {
				String fieldName = node.get("fieldName").asText();
				int size = node.get("size").asInt();
				String value = stream.substring(offset, offset + size);
				objNode.put(fieldName, value);
				offset += size;
			}
			if (Boolean.TRUE) { System.out.println("RES >>>>> " + objNode.toPrettyString()); }
		}

	}

	/**
	 * Builds a code-to-TrxInfo map from json03 files whose names start with "trx_" and end with
	 * ".json", in sorted path order. Paths.get on the resource URI needs json03 to be a directory
	 * on the file system.
	 */
	private static Map<String, TrxInfo> getTrxInfo() throws Exception {

		ObjectMapper objectMapper = new ObjectMapper();

		Map<String, TrxInfo> mapTrx = new HashMap<>();

		String filesPath = "json03";
		ClassPathResource resource = new ClassPathResource(filesPath);
		List<Path> lstFiles;
		try (Stream<Path> files = Files.list(Paths.get(resource.getURI()))) {
			lstFiles = files
			.filter(p -> p.getFileName().toString().startsWith("trx_"))
			.filter(p -> p.getFileName().toString().endsWith(".json"))
			.sorted()
			.collect(Collectors.toList());
		}

		if (!Boolean.TRUE) { lstFiles.forEach(p -> System.out.println(">>> " + p.toFile().getPath())); }

		// A file that fails to parse prints its stack trace and is left out. When two files share
		// a code, the one later in sort order replaces the earlier one.
		lstFiles.forEach(p -> {
			try {
				File file = new File(p.toFile().getPath());
				TrxInfo trxInfo = objectMapper.readValue(file, TrxInfo.class);
				mapTrx.put(trxInfo.getCode(), trxInfo);
			} catch (Exception e) { e.printStackTrace(); }
		});

		// Prints the "API" entry as the layout that test03 and test04 read.
		if (Boolean.TRUE) { 
			TrxInfo trxInfo = mapTrx.get("API");
			JsonNode node = objectMapper.valueToTree(trxInfo);
			System.out.println(">>> " + node.toPrettyString());
		}

		return mapTrx;
	}


}
