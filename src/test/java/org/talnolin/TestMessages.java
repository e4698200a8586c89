package org.talnolin;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Test helper: the counterpart's side of the fixed-width messages (json03/trx_API.json header).
 */
public class TestMessages {
	public static final Charset EUC_KR = Charset.forName("euc-kr");

	/**
	 * sys_type, sLength (bytes after the first 9), trx_code, REQ, trx_dt, usr_key, sFiller 0, then the body
	 */
	public static String message(String code, String usrKey, String body) {
		return String.format("KSFC%05d%-3sREQ20240101120000%-20s0%s", 41 + body.getBytes(EUC_KR).length, code, usrKey, body);
	}

	/**
	 * one message: the 9-byte head, then as many bytes as its length says
	 */
	public static String read(InputStream is) throws Exception {
		DataInputStream in = new DataInputStream(is);
		byte[] head = new byte[9];
		in.readFully(head);
		byte[] rest = new byte[Integer.parseInt(new String(head, EUC_KR).substring(4))];
		in.readFully(rest);
		return new String(head, EUC_KR) + new String(rest, EUC_KR);
	}
}
