/*
 * Accepts TCP connections on the configured host and port and turns each received stream into a
 * Transaction on MainInfo's receive queue, the queue AsyncApiAgent reads. Sessions are served one
 * after another: the next accept happens only after recvFromSession returns for the current
 * socket.
 */
package org.talnolin.async.receiver;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.talnolin.infos.MainInfo;
import org.talnolin.infos.SessionInfo;
import org.talnolin.infos.StreamPacket;
import org.talnolin.infos.Transaction;

@Component
public class AsyncReceiver {
	private static final Logger log = LoggerFactory.getLogger(AsyncReceiver.class);

	@Autowired
	private Environment env;											// Application.properties 엑세스

	private String	hostIp			= null;
	private	int		hostPort		= -1;			// 포트번호

	@Autowired
	private MainInfo	mainInfo;

	/**
	 * initParams
	 */
	private void initParams() {
		if (Boolean.TRUE) {
			this.hostIp =env.getProperty("session.Receiver.host.ip");
			// This is parsed outside the try in processing, so a missing or non-numeric port makes
			// processing throw before any socket exists.
			this.hostPort = Integer.valueOf(env.getProperty("session.Receiver.host.port"));
			System.out.println(">>>>> AsyncReceiver.hostIp = " + this.hostIp);
			System.out.println(">>>>> AsyncReceiver.hostPort = " + this.hostPort);
		}

		log.info("AsyncReceiver: [hostIp:hostPort] = [{}:{}]", this.hostIp, this.hostPort);
	}

	/**
	 * processing
	 * @throws Exception
	 */
	@Async("async_receiver")
	public void processing() throws Exception {
		initParams();

		System.out.println(">>>>> AsyncReceiver.processing...start...");

		if (Boolean.TRUE) {
			try {
				// 1. 수신 대기용 서버소켓 생성
				System.out.printf(">>>>> AsyncReceiver.create: [%s:%d]\n", this.hostIp, this.hostPort);
				ServerSocket serverSocket = new ServerSocket();

				// 1.1 서버소켓을 호스트 주소에 바인드
				System.out.println(">>>>> AsyncReceiver.bind: " + this.hostIp + ", " + this.hostPort);
				// A bind failure, such as the port already being in use, lands in the catch below,
				// and processing returns without accepting.
				serverSocket.bind(new InetSocketAddress(this.hostIp, this.hostPort));

				SessionInfo sessionInfo = null;
				// This counter is used for session names: the first connection is RECV-SESSION-1,
				// the second RECV-SESSION-2.
				int idx = 1;
				while (true) {
					// 2. 접속되면 세션별로 수신 처리
					// 2.1 Accept
					System.out.println(">>>>> AsyncReceiver.accept: " + this.hostIp + ", " + this.hostPort);
					Socket socket = serverSocket.accept();

					// 2.2 생성된 소켓정보 SessionInfo에 저장
					sessionInfo = new SessionInfo(String.format("RECV-SESSION-%d", idx++));
					sessionInfo.setHostIp(this.hostIp);
					sessionInfo.setHostPort(this.hostPort);
					// recvFromSession reads this socket on the same thread, so further clients
					// wait until this session ends.
					sessionInfo.setSocket(socket);

					// 2.3 세션 수신 처리 (종료될 때까지 대기)
					recvFromSession(sessionInfo);
				}
			} catch (Exception e) {
				System.out.println(">>>>> AsyncReceiver.Exception: " + e.getMessage());
			}
		}

		System.out.println(">>>>> AsyncReceiver.processing...finish...");
	}

	/**
	 * recvFromSession
	 * @param sessionInfo
	 * @throws Exception
	 */
	private void recvFromSession(SessionInfo sessionInfo) throws Exception {
		// 1. 수신 시작
		// 1.1 recv를 위해 필요한 변수정의
		StreamPacket streamPacket = null;

		if (Boolean.TRUE) {
			try {
				streamPacket = new StreamPacket(sessionInfo.getSocket(), env);

				// Reads until the packet reports its connection as ended. Each recvStream(true)
				// result is wrapped with env into a Transaction.
				while (streamPacket.isAlive()) {
					Transaction transaction = new Transaction(streamPacket.recvStream(true), env);
					if (!Boolean.TRUE) {
						System.out.printf(">>>>> RECV: '%s'\n", transaction.getReqStream());
					}
					// The transaction is queued for AsyncApiAgent, which sends it to the API.
					mainInfo.getRecvQueue().put(transaction);
				}
			} catch (Exception e) {
				// An exception ends only this session: it is logged at debug level and not
				// rethrown, so processing goes back to accept.
				log.debug(">>>>> Exception: {}", e.getMessage());
			} finally {
				// 2. streamPacket 종료
				try {
					// If the StreamPacket constructor threw, streamPacket is null and the accepted
					// socket is closed directly.
					if (streamPacket != null) streamPacket.close(); else sessionInfo.getSocket().close();
				} catch (Exception e) {
					// Close failures are printed and swallowed.
					System.out.println(">>>>> Exception: " + e.getMessage());
				}
			}
		}
	}
}
