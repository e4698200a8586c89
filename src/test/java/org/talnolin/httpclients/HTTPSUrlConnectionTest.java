package org.talnolin.httpclients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talnolin.infos.HttpInfo;

/**
 * Against a local HttpServer that answers with what it received: method, URI, header X-Test, body.
 */
class HTTPSUrlConnectionTest {
	static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String seen = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test")
					+ " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = seen.getBytes(StandardCharsets.UTF_8);
			if (ex.getRequestURI().getPath().equals("/empty")) { ex.sendResponseHeaders(500, -1); ex.close(); return; }
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
		});
		server.start();
	}

	@AfterAll
	static void stop() { server.stop(0); }

	static HttpInfo info(String method, String path, String contentType) {
		HttpInfo info = new HttpInfo();
		info.setUrl("http://127.0.0.1:" + server.getAddress().getPort());
		info.setPath(path);
		info.setMethod(method);
		Map<String, String> header = new LinkedHashMap<>();
		header.put("Content-Type", contentType);
		header.put("X-Test", "yes");
		info.setHeader(header);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("a", "1 2");
		params.put("b", "김");
		info.setParams(params);
		info.setJsonParams("{\"a\":1}");
		return info;
	}

	@Test
	void getSendsQueryAndHeaders() throws Exception {
		HttpInfo info = new HTTPSUrlConnection().connect(info("GET", "/v1/x", "application/json"));
		assertEquals(200, info.getStatusCode());
		assertEquals("GET /v1/x?a=1+2&b=%EA%B9%80 yes ", info.getResponse().toString());
	}

	@Test
	void postSendsFormOrJsonBody() throws Exception {
		HttpInfo form = new HTTPSUrlConnection().connect(info("POST", "/token", "application/x-www-form-urlencoded"));
		assertEquals("POST /token yes a=1+2&b=%EA%B9%80", form.getResponse().toString());
		HttpInfo json = new HTTPSUrlConnection().connect(info("POST", "/v1/y", "application/json"));
		assertEquals("POST /v1/y yes {\"a\":1}", json.getResponse().toString());
		HttpInfo lower = new HTTPSUrlConnection().connect(info("post", "/v1/y", "application/json"));
		assertEquals("POST /v1/y yes {\"a\":1}", lower.getResponse().toString());
	}

	@Test
	void authorizationIsNotPrinted() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		HttpInfo info = info("GET", "/v1/x", "application/json");
		info.getHeader().put("Authorization", "Bearer secret-token");
		System.setOut(new PrintStream(printed, true));
		try {
			new HTTPSUrlConnection().connect(info);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("Authorization: ****"), printed.toString());
		assertFalse(printed.toString().contains("secret-token"), printed.toString());
	}

	@Test
	void errorBodyIsReadAndOtherMethodsThrow() throws Exception {
		HttpInfo missing = new HTTPSUrlConnection().connect(info("POST", "/missing", "application/json"));
		assertEquals(404, missing.getStatusCode());
		assertEquals("POST /missing yes {\"a\":1}", missing.getResponse().toString());
		HttpInfo empty = new HTTPSUrlConnection().connect(info("GET", "/empty", "application/json"));
		assertEquals(500, empty.getStatusCode());
		assertEquals("", empty.getResponse().toString());
		assertThrows(Exception.class, () -> new HTTPSUrlConnection().connect(info("PUT", "/v1/x", "application/json")));
	}
}
