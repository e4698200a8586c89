package org.talnolin.infos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.talnolin.TestMessages;

class StreamPacketTest {
	static final MockEnvironment env = new MockEnvironment()
			.withProperty("StreamPacket._DEFAULT_LENGTH_SIZE", "9").withProperty("StreamPacket._CHAR_SET", "euc-kr")
			.withProperty("StreamPacket._SLEEP_TIME", "10").withProperty("StreamPacket._SLEEP_COUNT", "3")
			.withProperty("StreamPacket._SO_TIMEOUT", "0");

	@Test
	void receivesAndSendsEucKrMessages() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, loopback);
				Socket client = new Socket(loopback, server.getLocalPort());
				Socket accepted = server.accept()) {
			StreamPacket packet = new StreamPacket(accepted, env);
			String first = "KSFC00010김철수ABCD";
			client.getOutputStream().write((first + "KSFC00003xyz").getBytes(TestMessages.EUC_KR));
			assertEquals(first, packet.recvStream(true));
			assertEquals("xyz", packet.recvStream(false));

			packet.sendStream("KSFC00006김철수");
			byte[] expected = "KSFC00006김철수".getBytes(TestMessages.EUC_KR);
			assertArrayEquals(expected, client.getInputStream().readNBytes(expected.length));

			assertThrows(IOException.class, () -> packet.recv(-1));
		}
	}
}
