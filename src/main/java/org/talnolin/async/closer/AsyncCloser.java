/*
 * Watches one client socket at a time. It waits until setAsyncCloser hands in a socket with the
 * flag true, then blocks reading it until the peer sends a byte, ends the stream or the read
 * fails. After that it closes the socket, clears both fields and waits for the next one.
 */
package org.talnolin.async.closer;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AsyncCloser {
	private static final Logger log = LoggerFactory.getLogger(AsyncCloser.class);

	@Autowired
	private Environment env;											// Application.properties 엑세스

	private int			sleepSec	= -1;
	private int			loopSleep	= -1;

	/**
	 * initParams
	 */
	private void initParams() {
		if (Boolean.TRUE) {
			this.sleepSec = Integer.valueOf(env.getProperty("async.Closer.sleep.sec"));
			this.loopSleep = Integer.valueOf(env.getProperty("async.Closer.loop.sleep"));
			System.out.println(">>>>> AsyncCloser.sleepSec = " + sleepSec);
			System.out.println(">>>>> AsyncCloser.loopSleep = " + loopSleep);
		}

		log.info("AsyncCloser: [sleepSec:loopSleep] = [{}:{}]", this.sleepSec, this.loopSleep);
	}

	/**
	 * processing
	 * @throws Exception
	 */
	@Async("async_closer")
	public void processing() throws Exception {
		initParams();

		System.out.println(">>>>> AsyncCloser.processing...start...");

		if (Boolean.TRUE) {
			// A timeout of 0 means the read waits with no limit.
			int recvTimeout = 0;
			
			while (true) {
				while (true) {
					// Polls every 5 seconds until the flag is set.
					if (isAsyncCloserAlive) {
						break;
					} else {
						TimeUnit.SECONDS.sleep(5);
					}
				}

				try {
					// 1. Connection이 맺어지면..연결종료 로직이 수행되야 함 : 연결이 끊어질 때까지 read가 block됨
					System.out.println(">>>>> AsyncCloser.Connection is OK!!");
					socket.setSoTimeout(recvTimeout);
					// Any outcome of this read leads to the close below: one byte, end of stream
					// (-1) or an exception.
					socket.getInputStream().read();
				} catch (Exception e) {
					log.debug("<<<<< Exception: {}", e.getMessage());
				} finally {
					// 2. close socket
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
						}
					}
				}
				System.out.println(">>>>> AsyncCloser.Connection is closed...");
				// 3. reset socket and flag
				socket = null;
				// Clearing the flag sends the loop back to polling for the next socket.
				isAsyncCloserAlive = false;
			}
		}
		
		System.out.println(">>>>> AsyncCloser.processing...finish...");
	}

	private volatile Socket  socket = null;
	private volatile boolean isAsyncCloserAlive = false;

	public void setAsyncCloser(Socket socket, boolean flag) {
		// socket is written before the volatile flag, so once the loop reads the flag as true it
		// also sees this socket.
		this.socket = socket;
		this.isAsyncCloserAlive = flag;
	}

	public boolean isAsyncCloserAlive() {
		return this.isAsyncCloserAlive;
	}
}
