package org.talnolin._tests;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class GetServerClosed {

	private static final int PORT = 38888;

	public static void main(String[] args) {

		// Only test00 runs; the negated constant disables the other tests.
		if (Boolean.TRUE) { test00(); }
		if (!Boolean.TRUE) { test01(); }
		if (!Boolean.TRUE) { test02(); }
		if (!Boolean.TRUE) { test03(); }
		if (!Boolean.TRUE) { test04(); }
		
	}

	private static void test00() {
		Socket socket = null;

		try {
			socket = new Socket("localhost", PORT);
			System.out.println(">>>>> Connection is OK!!");
			// A timeout of zero waits forever, so read() returns only when a byte arrives, the
			// stream ends with -1, or the connection fails.
			socket.setSoTimeout(0); // 무한 Timeout 설정
			socket.getInputStream().read(); // 데이터 읽기 시도 read() --> 서버가 닫히면 진입이 안되고 빠져나온다.
		} catch (Exception e) { e.printStackTrace(); }
		finally { if (socket != null) { try { socket.close(); } catch (Exception ignored) {} } }
		
		// Printed even when the connection never opened, because the catch above only logs the
		// exception.
		System.out.println(">>>>> Connection is closed...");
		
	}

	private static void test01() {
		try {
			Socket socket = new Socket("localhost", PORT);
			socket.setSoTimeout(60000); // 타임아웃 설정 (예: 60초)

			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String response;
			System.out.println(">>>>> Connection is OK!!");
			// SocketTimeoutException is a subclass of IOException, so its catch must stay first or
			// the code will not compile.
			try {
				// readLine returns null when the server closes the stream normally, so the loop
				// ends without reaching any catch.
				while ((response = in.readLine()) != null) {
					System.out.println("Received from server: " + response);
				}
			} catch (SocketTimeoutException e) { // 타임아웃 발생
				System.out.println("1. SocketTimeoutException. " + e.getMessage());
			} catch (IOException e) { // 타임아웃 이외의 IOException 발생
				System.out.println("1. Server closed the connection. " + e.getMessage());
			} catch (Exception e) { // 그외 어떤 exception 발생
				e.printStackTrace();
			} finally { if (socket != null) { socket.close(); } }
		} catch (IOException e) { // Socket 생성에서 발생하는 IOException 처리
			System.out.println("2. Server closed the connection. " + e.getMessage());
		}
		
		System.out.println(">>>>> Connection is closed...");
	}

	private static void test02() {
		try {
			Socket socket = new Socket("localhost", PORT);
			OutputStream outputStream = socket.getOutputStream();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream));
			try {
				out.write(0); // 데이터 송신 시도
				out.flush();
			} catch (IOException e) { // 데이터 송신 중 IOException 발생하면 캐치.
				System.out.println("1. Server closed the connection. " + e.getMessage());
			} finally { if (socket != null) { socket.close(); } }
		} catch (IOException e) { // Socket 생성에서 발생하는 IOException 처리.
			System.out.println("2. Server closed the connection. " + e.getMessage());
		}
	}

	private static void test03() {
		try {
			Socket socket = new Socket("localhost", PORT);
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream));
			try {
				// Blocks with no timeout until a full line, end of stream (null) or an error.
				String line = in.readLine(); // 서버가 종료되면 여기서 IOException이 발생될 수 있음.
				out.write(0); // 데이터를 보내본다.
				out.flush();
				System.out.println("Line: " + line);
			} catch (IOException e) {
				System.out.println("1. Server closed the connection. " + e.getMessage());
			} finally { if (socket != null) { socket.close(); } }
		} catch (IOException e) { // Socket 생성에서 발생하는 IOException 처리.
			System.out.println("2. Server closed the connection. " + e.getMessage());
		}
	}

	private static void test04() {
		String hostname = "127.0.0.1";
		// This test uses port 5000, not PORT like the others.
		int port = 5000;
		int connectTimeout = 5000; // 연결 타임아웃 설정 (5초)
		int readTimeout = 1000; // 읽기 타임아웃 설정 (1초)
		SocketAddress socketAddress = new InetSocketAddress(hostname, port);
		Socket socket = new Socket();
		try {
			// The read timeout applies to readLine below; the connect timeout is separate and only
			// limits connect.
			socket.setSoTimeout(readTimeout); // 수신 타임아웃 설정
			// SO_REUSEADDR only has effect if set before the socket is bound, and connect binds it
			// implicitly.
			socket.setReuseAddress(true); // 소켓 주소 재사용
			socket.connect(socketAddress, connectTimeout); // 연결 시도
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Throws SocketTimeoutException if no complete line arrives within 1 second.
			String line = reader.readLine(); // 데이터 읽기 시도
			System.out.println(">>>>> line = " + line);
		} catch (SocketTimeoutException e) {
			// 읽기 타임아웃 발생 시 캐치
			e.printStackTrace();
		} catch (SocketException e) {
			// 소켓 예외 발생 시 캐치
			e.printStackTrace();
		} catch (IOException e) {
			// IO 예외 발생 시 캐치
			e.printStackTrace();
		} finally {
			// The socket is created outside the try, so it is closed here even when connect fails.
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace(); }
			}
	}

}
