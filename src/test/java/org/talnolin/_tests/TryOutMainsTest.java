package org.talnolin._tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class TryOutMainsTest {

	@Test
	void eachMainPrintsWhatItIsFor(CapturedOutput output) throws Exception {
		JsonTypeTransferTestMain.main(new String[0]);
		assertTrue(output.getOut().matches("(?s).*stream >>> \\(50\\)'KSFC00041012RES\\d{14} {20}0'.*"
				+ "REQ >>>>> \\(50\\) 'KSFC00041012REQ\\d{14} {6}20230424-001230'.*RES >>>>> \\(50\\) 'KSFC00041012RES.*"), output.getOut());

		TabnineTestMain.main(new String[0]);
		assertTrue(output.getOut().contains("json03/trx_API.json") && output.getOut().contains("json03/trx_200.json"));

		PropsUtilTestMain.main(new String[0]);
		assertTrue(output.getOut().contains("get(prop.message) : Hello from PropsObject.properties"));

		NumberToStringTestMain.main(new String[0]);
		assertTrue(output.getOut().contains(">>>>> [12300000000000]\n>>>>> [1.23E13]\n>>>>> [12300000000000.00]"));

		try (ServerSocket server = new ServerSocket(38888)) {
			new Thread(() -> { try (Socket s = server.accept()) { Thread.sleep(200); } catch (Exception e) {} }).start();
			GetServerClosed.main(new String[0]);
		}
		assertTrue(output.getOut().contains(">>>>> Connection is OK!!\n>>>>> Connection is closed..."), output.getOut());
	}
}
