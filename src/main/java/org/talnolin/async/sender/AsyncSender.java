/*
 * Runs a sender loop on the single-thread async_sender executor that keeps a TCP connection to a
 * configured host and forwards queued transactions over it. processing reads the host and port,
 * then repeats without end: up to 10,000 connect attempts, then, on success, a session that
 * registers the socket with AsyncCloser and calls sendToSession. sendToSession takes Transactions
 * from MainInfo's send queue and writes each one's response stream through a StreamPacket while
 * AsyncCloser reports alive. When a session ends, the outer loop connects again.
 */
package org.talnolin.async.sender;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.talnolin.async.closer.AsyncCloser;
import org.talnolin.infos.MainInfo;
import org.talnolin.infos.SessionInfo;
import org.talnolin.infos.StreamPacket;
import org.talnolin.infos.Transaction;

@Component
public class AsyncSender {
    private static final Logger log = LoggerFactory.getLogger(AsyncSender.class);

    @Autowired
    private Environment env;

    /**
     * Both are set by initParams at the start of each processing call and hold these placeholder
     * values only until then.
     */
    private String hostIp = null;
    private int hostPort = -1;

    @Autowired
    private AsyncCloser asyncCloser;
    @Autowired
    private MainInfo mainInfo;

    /**
     * Reads session.Sender.host.ip and session.Sender.host.port from the Spring Environment; a
     * missing or non-numeric port makes Integer.valueOf throw NumberFormatException, which ends
     * processing before any connect.
     */
    private void initParams() {
        if (true) {
            hostIp = env.getProperty("session.Sender.host.ip");
            hostPort = Integer.valueOf(env.getProperty("session.Sender.host.port"));
            log.info("AsyncSender: [hostIp:hostPort] = [{}:{}]", hostIp, hostPort);
            System.out.println(">>>>> AsyncSender.hostIp = " + hostIp);
            System.out.println(">>>>> AsyncSender.hostPort = " + hostPort);
        }
    }

    /**
     * Runs on the async_sender executor, so the caller does not wait; the outer while loop has no
     * exit, so the method ends only by an exception, such as an interrupt during a retry sleep.
     */
    @Async("async_sender")
    public void processing() throws Exception {
        initParams();

        System.out.println(">>>>> AsyncSender.processing...start...");

        Socket socket = null;
        // Built once per call, so the host name is resolved here and not again on each retry.
        SocketAddress socketAddress =
                new InetSocketAddress(hostIp, hostPort);
        System.out.printf(">>>>> AsyncSender.InetSocketAddress: %s\n", socketAddress.toString());
        if (true) {
            // Each attempt waits at most 10,000 ms to connect. A refused connection
            // (ConnectException, a SocketException) then sleeps 5 s, while a timeout
            // (SocketTimeoutException, not a SocketException) has already waited 10 s and sleeps
            // 10 s more.
            int connTimeout = 10_000;       //ms
            int tryCnt = 0;
            while (true) {
                if (true) {
                    // The break leaves this loop with tryCnt at the index of the successful
                    // attempt, for example 2 after two failures; only running out of attempts
                    // leaves it at 10,000.
                    for (tryCnt = 0; tryCnt < 10_000; tryCnt++) {
                        try {
                            // A new Socket for every attempt, with keep-alive set before connect.
                            socket = new Socket();
                            socket.setKeepAlive(true);
                            socket.connect(socketAddress, connTimeout);
                            break;
                        } catch (SocketException e) {
                            System.out.printf(">>>>> Exception1: (%d) %s\n", tryCnt, e.getMessage());
                            TimeUnit.SECONDS.sleep(5);
                        } catch (Exception e) {
                            System.out.printf(">>>>> Exception2: (%d) %s\n", tryCnt, e.getMessage());
                            TimeUnit.SECONDS.sleep(10);
                        }
                    }
                }
                if (true) {
                    // A tryCnt below 10,000 means connected and starts a session. Otherwise the
                    // while loop begins a new round of connect attempts.
                    if (tryCnt < 10_000) {
                        try {
                            System.out.printf(">>>>> AsyncSender.connected: [%s:%d]\n", hostIp, hostPort);
                            // The session record carries the host, port and connected socket into
                            // sendToSession.
                            SessionInfo sessionInfo = new SessionInfo("SEND-SESSION");
                            sessionInfo.setHostIp(hostIp);
                            sessionInfo.setHostPort(hostPort);
                            sessionInfo.setSocket(socket);
                            // The socket is registered with AsyncCloser before sending, since
                            // sendToSession loops only while isAsyncCloserAlive is true.
                            asyncCloser.setAsyncCloser(socket, true);
                            sendToSession(sessionInfo);
                        } catch (Exception e) {
                            System.out.println(">>>>> AsyncSender.Exception: " + e.getMessage());
                        }
                    } else {
                        System.out.printf(">>>>> AsyncSender SKIP: tryCnt = %d\n", tryCnt);
                    }
                }
            }
        }
        System.out.println(">>>>> AsyncSender.processing...finish...");
    }

    private void sendToSession(SessionInfo sessionInfo) throws Exception {
        if (true) {
            StreamPacket streamPacket = null;
            try {
                streamPacket = new StreamPacket(sessionInfo.getSocket(), env);
                // Each pass asks the send queue for one transaction; a null result is skipped, so
                // the alive check runs again before the next request.
                while (asyncCloser.isAsyncCloserAlive()) {      //asyncCloser Alive
                    Transaction transaction = (Transaction) mainInfo.getSendQueue().get(5_000L);
                    if (transaction == null) continue;
                    try {
                        streamPacket.sendStream(transaction.getResHdrResStream());
                    } catch (SocketException e) {
                        // Not sent: queued again, so the next session sends it.
                        mainInfo.getSendQueue().put(transaction);
                        // The rethrown SocketException is caught below, which closes the stream
                        // and returns to processing for a new connection; any other exception from
                        // sendStream ends the session without putting the transaction back.
                        throw e;
                    }
                    if (false) {
                        System.out.printf(">>>>> SEND: '%s'\n", transaction.getResHdrResStream());
                    }
                }
            } catch (Exception e) {
                System.out.println(">>>>> Exception: " + e.getMessage());
            } finally {
                try {
                    // Errors from close are ignored, so a close failure does not stop processing
                    // from reconnecting.
                    streamPacket.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
