package org.talnolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The relay as the program runs it: the test plays the REST API (HttpServer) and the counterpart
 * system (it accepts the outbound session and connects to the receiver port).
 */
@SpringBootTest(classes = KieaKsfc03Application.class, properties = {
		"MainManager.loop.sleep=1", "MainManager.sleep.sec=0", "spring.lifecycle.timeout-per-shutdown-phase=1s" })
class RelayTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static HttpServer api;
	static ServerSocket outboundListener;
	static int receiverPort;
	static Socket outbound;
	static Socket inbound;
	static final List<String> tokenRequests = new CopyOnWriteArrayList<>();
	static final List<String> authorizations = new CopyOnWriteArrayList<>();
	static final List<String> posted = new CopyOnWriteArrayList<>();
	static final Map<String, Boolean> issued = new ConcurrentHashMap<>();

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		api = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
		api.createContext("/", RelayTest::handle);
		api.start();
		outboundListener = new ServerSocket(0, 1, LOOPBACK);
		try (ServerSocket free = new ServerSocket(0, 1, LOOPBACK)) { receiverPort = free.getLocalPort(); }
		registry.add("apiAgent.urlBase", () -> "http://127.0.0.1:" + api.getAddress().getPort());
		registry.add("session.Sender.host.port", () -> outboundListener.getLocalPort());
		registry.add("session.Receiver.host.port", () -> receiverPort);
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String json;
		int status = 200;
		if (ex.getRequestURI().getPath().equals("/oauth/token")) {
			tokenRequests.add(ex.getRequestHeaders().getFirst("Content-Type") + " " + body);
			String token = "tok-" + System.nanoTime();
			issued.put(token, true);
			json = "{\"access_token\":\"" + token + "\",\"expires_in\":3600}";
		} else {
			authorizations.add(ex.getRequestHeaders().getFirst("Authorization"));
			if (ex.getRequestMethod().equals("GET")) {
				Map<String, String> query = Stream.of(ex.getRequestURI().getRawQuery().split("&")).map(p -> p.split("="))
						.collect(Collectors.toMap(p -> p[0], p -> URLDecoder.decode(p[1], StandardCharsets.UTF_8)));
				json = "{\"cust_no\":\"" + query.get("cust_no") + "\",\"qry_cnt\":\"" + query.get("qry_cnt") + "\"}";
				if ("FAIL".equals(query.get("cust_no"))) status = 500;
			} else {
				posted.add(body);
				json = body;
			}
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
	}

	/**
	 * sends one request on the inbound session and reads its reply from the outbound session
	 */
	static synchronized String relay(String message) throws Exception {
		if (outbound == null) {
			outboundListener.setSoTimeout(30_000);
			outbound = outboundListener.accept();
			outbound.setSoTimeout(30_000);
		}
		if (inbound == null) {
			for (int i = 0; inbound == null; i++) {
				try { inbound = new Socket(LOOPBACK, receiverPort); } catch (java.net.ConnectException e) { if (i > 100) throw e; Thread.sleep(100); }
			}
		}
		inbound.getOutputStream().write(message.getBytes(TestMessages.EUC_KR));
		return TestMessages.read(outbound.getInputStream());
	}

	@Test
	void relaysRequestsThroughTheApiAndAnswersErrors() throws Exception {
		String get = relay(TestMessages.message("100", "USER-1", "C000012345    3"));
		assertEquals("KSFC00056100RES", get.substring(0, 15));
		assertEquals("USER-1              0C000012345    3", get.substring(29));

		String body = "김철수    00002     1500.5002A00001001    500.25B00002002   1000.25                   ";
		String post = relay(TestMessages.message("200", "USER-2", body));
		assertEquals("KSFC00127200RES", post.substring(0, 15));
		assertEquals("USER-2              0김철수        2     1500.50 2A00001  1    500.25B00002  2   1000.25                   ", post.substring(29));
		assertTrue(posted.get(posted.size() - 1).startsWith("{\"cust_nm\":\"김철수\",\"ord_qty\":2,\"ord_amt\":1500.5,\"item_cnt\":2,"), posted.toString());

		String failed = relay(TestMessages.message("100", "USER-3", "FAIL          1"));
		assertEquals("USER-3              9FAIL          1", failed.substring(29));

		String unknown = relay(TestMessages.message("777", "USER-4", "whatever"));
		assertEquals(50, unknown.length());
		assertEquals("KSFC00041777RES", unknown.substring(0, 15));
		assertEquals("USER-4              1", unknown.substring(29));

		assertEquals(1, tokenRequests.size());
		String tokenRequest = tokenRequests.get(0);
		assertTrue(tokenRequest.startsWith("application/x-www-form-urlencoded "), tokenRequest);
		assertTrue(tokenRequest.contains("grant_type=client_credentials") && tokenRequest.contains("client_id=talnolin-client"), tokenRequest);
		for (String authorization : authorizations) {
			assertTrue(authorization.startsWith("Bearer ") && issued.containsKey(authorization.substring(7)), authorization);
		}
	}

	@Test
	void reconnectsAfterThePeerClosesTheOutboundSession() throws Exception {
		relay(TestMessages.message("100", "BEFORE", "C000000001    1"));
		synchronized (RelayTest.class) {
			outbound.close();
			outbound = null;
		}
		String reply = relay(TestMessages.message("100", "AFTER", "C000000002    2"));
		assertEquals("AFTER               0C000000002    2", reply.substring(29));

		// a reply that meets the closed session is sent on the next one
		synchronized (RelayTest.class) {
			outbound.shutdownOutput();
			assertEquals(-1, outbound.getInputStream().read());
			outbound.close();
			inbound.getOutputStream().write(TestMessages.message("100", "BETWEEN", "C000000003    3").getBytes(TestMessages.EUC_KR));
			outbound = outboundListener.accept();
			outbound.setSoTimeout(30_000);
			assertEquals("BETWEEN             0C000000003    3", TestMessages.read(outbound.getInputStream()).substring(29));
		}
	}
}
