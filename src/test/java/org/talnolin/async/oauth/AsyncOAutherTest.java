package org.talnolin.async.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;
import org.talnolin.mapper.JsonMapper;

class AsyncOAutherTest {

	@Test
	void errorAnswerIsRetriedInTenSeconds() throws Exception {
		JsonMapper.init(new DefaultResourceLoader(), "classpath:json03/trx_*.json");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] bytes = "{\"error\":\"invalid_client\"}".getBytes();
			ex.sendResponseHeaders(401, bytes.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
		});
		server.start();
		try {
			AsyncOAuther oauther = new AsyncOAuther();
			ReflectionTestUtils.setField(oauther, "env", new MockEnvironment()
					.withProperty("apiAgent.urlBase", "http://127.0.0.1:" + server.getAddress().getPort()));
			ReflectionTestUtils.invokeMethod(oauther, "initParams");
			assertEquals(10, (Integer) ReflectionTestUtils.invokeMethod(oauther, "callApi"));
		} finally {
			server.stop(0);
		}
	}
}
