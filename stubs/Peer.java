/*
 * Stand-in for the counterpart system that sends fixed-width requests and takes the replies.
 * Run: java stubs/Peer.java CODE:BODY [CODE:BODY ...]
 * It listens on session.Sender.host.port (38002) for the service's outbound session, connects to
 * session.Receiver.host.port (38001), sends each request as the 50-byte header of json03/trx_API.json
 * (sys_type, sLength, trx_code, REQ, trx_dt, usr_key, sFiller 0) in front of BODY, in euc-kr, and
 * prints each reply. It ends when every request is answered, or after 60 seconds.
 * Ports can be set with -Dpeer.sender.port and -Dpeer.receiver.port; 127.0.0.1 only.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Peer {
	private static final Charset EUC_KR = Charset.forName("euc-kr");
	private static final int TIME_LIMIT_MS = 60_000;

	public static void main(String[] args) throws Exception {
		int senderPort = Integer.getInteger("peer.sender.port", 38002);
		int receiverPort = Integer.getInteger("peer.receiver.port", 38001);
		long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");

		try (ServerSocket listener = new ServerSocket(senderPort, 1, loopback)) {
			System.out.println(">>>>> Peer: waiting for the outbound session on 127.0.0.1:" + senderPort);
			listener.setSoTimeout(TIME_LIMIT_MS);
			try (Socket outbound = listener.accept(); Socket inbound = new Socket(loopback, receiverPort)) {
				System.out.println(">>>>> Peer: outbound session accepted, connected to 127.0.0.1:" + receiverPort);
				OutputStream out = inbound.getOutputStream();
				for (int i = 0; i < args.length; i++) {
					int colon = args[i].indexOf(':');
					byte[] message = request(args[i].substring(0, colon), args[i].substring(colon + 1), i + 1);
					out.write(message);
					out.flush();
					System.out.printf(">>>>> Peer SEND: (%d)[%s]%n", message.length, new String(message, EUC_KR));
				}
				DataInputStream in = new DataInputStream(outbound.getInputStream());
				int replies = 0;
				while (replies < args.length) {
					int left = (int) (deadline - System.currentTimeMillis());
					if (left <= 0) break;
					outbound.setSoTimeout(left);
					try {
						byte[] head = new byte[9];
						in.readFully(head);
						byte[] rest = new byte[Integer.parseInt(new String(head, EUC_KR).substring(4))];
						in.readFully(rest);
						replies++;
						System.out.printf(">>>>> Peer RECV: (%d)[%s%s]%n", 9 + rest.length, new String(head, EUC_KR), new String(rest, EUC_KR));
					} catch (SocketTimeoutException e) {
						break;
					}
				}
				System.out.printf(">>>>> Peer: %d of %d requests answered%n", replies, args.length);
			}
		}
	}

	private static byte[] request(String code, String body, int seq) {
		byte[] bBody = body.getBytes(EUC_KR);
		String header = String.format("%-4s%05d%-3s%-3s%-14s%-20s%s", "KSFC", 50 - 9 + bBody.length, code, "REQ",
				LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), "PEER-" + seq, "0");
		byte[] bHeader = header.getBytes(EUC_KR);
		byte[] message = new byte[bHeader.length + bBody.length];
		System.arraycopy(bHeader, 0, message, 0, bHeader.length);
		System.arraycopy(bBody, 0, message, bHeader.length, bBody.length);
		return message;
	}
}
