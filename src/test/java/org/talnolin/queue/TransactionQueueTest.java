package org.talnolin.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class TransactionQueueTest {

	@Test
	void queuedItemsComeOutFirstInFirstOutWithoutWaiting() throws Exception {
		TransactionQueue queue = new TransactionQueue();
		queue.put("a");
		queue.put("b");
		assertTimeoutPreemptively(Duration.ofSeconds(2), () -> {
			assertEquals("a", queue.get());
			assertEquals("b", queue.get(60_000L));
		});
	}

	@Test
	void getWaitsForAPutAndTimesOutToNull() throws Exception {
		TransactionQueue queue = new TransactionQueue();
		assertNull(queue.get(100L));
		new Thread(() -> { try { Thread.sleep(100); queue.put("c"); } catch (Exception e) {} }).start();
		assertTimeoutPreemptively(Duration.ofSeconds(2), () -> assertEquals("c", queue.get()));
		assertThrows(Exception.class, () -> queue.put(null));
	}
}
