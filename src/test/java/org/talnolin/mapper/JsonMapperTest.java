package org.talnolin.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.talnolin.TestMessages;

class JsonMapperTest {

	@BeforeAll
	static void load() throws Exception {
		JsonMapper.init(new DefaultResourceLoader(), "classpath:json03/trx_*.json");
	}

	@Test
	void writesFixedWidthsInEucKrBytesAndReadsThemBack() throws Exception {
		String json = "{\"cust_nm\":\"김철수ABCDEFG\",\"ord_qty\":1234567,\"ord_amt\":12.345,\"item_cnt\":1,"
				+ "\"items\":[{\"item_cd\":\"A1\",\"item_qty\":7,\"item_amt\":3},{\"item_cd\":\"B2\",\"item_qty\":8,\"item_amt\":4}]}";
		String stream = JsonMapper.jsonToStream("200", "REQ", json);
		assertEquals("김철수ABCD34567       12.35 1A1      7      3.00" + " ".repeat(38), stream);
		assertEquals(86, stream.getBytes(TestMessages.EUC_KR).length);

		assertEquals("{\"cust_nm\":\"김철수ABCD\",\"ord_qty\":34567,\"ord_amt\":12.35,\"item_cnt\":1,"
				+ "\"items\":[{\"item_cd\":\"A1\",\"item_qty\":7,\"item_amt\":3.0}]}",
				JsonMapper.streamToJson("200", "RES", stream).toString());

		String missing = JsonMapper.jsonToStream("200", "RES", "{\"item_cnt\":1,\"items\":[{\"item_cd\":\"A1\"}]}");
		assertEquals(" ".repeat(27) + " 1A1    " + " ".repeat(13 + 38), missing);
	}

	@Test
	void unknownCodeOrReqResGivesNull() throws Exception {
		assertNull(JsonMapper.jsonToStream("777", "REQ", "{}"));
		assertNull(JsonMapper.jsonToStream("100", "XXX", "{}"));
		assertNull(JsonMapper.streamToJson("777", "REQ", "C000012345    3"));
		assertNull(JsonMapper.streamToJson("100", "XXX", "C000012345    3"));
	}

	@Test
	void headerNodeAndStreamRoundTrip() throws Exception {
		String header = TestMessages.message("100", "USER-1", "").substring(0, 50);
		ObjectNode node = JsonMapper.getNodeFromHdrStream("REQ", header);
		assertEquals("USER-1              ", node.get("usr_key").asText());
		assertEquals(header, JsonMapper.getStreamFromHdrNode("REQ", node));

		ObjectNode test = JsonMapper.getNodeFromHdrTrxInfo("RES");
		assertEquals("RES", test.get("trx_reqres").asText());
		assertEquals(JsonMapper.getStreamFromHdrTrxInfo("RES"), JsonMapper.getStreamFromHdrNode("RES", test));
		assertEquals(50, JsonMapper.getStreamFromHdrTrxInfo("RES").length());
	}
}
