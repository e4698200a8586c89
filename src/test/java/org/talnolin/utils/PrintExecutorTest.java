package org.talnolin.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.talnolin.config.AsyncConfig;

@ExtendWith(OutputCaptureExtension.class)
class PrintExecutorTest {

	@Test
	void printsTheFiguresOfAnExecutor(CapturedOutput output) throws Exception {
		ThreadPoolTaskExecutor executor = new AsyncConfig().asyncSender();
		executor.initialize();
		executor.submit(() -> {}).get();
		PrintExecutor.printAll(executor);
		PrintExecutor.printLine(executor);
		executor.shutdown();
		String out = output.getOut();
		assertTrue(out.contains("ThreadPoolTaskExecutor.CorePoolSize     : 1"), out);
		assertTrue(out.contains("ThreadPoolTaskExecutor.MaxPoolSize      : 1"), out);
		assertTrue(out.contains("ThreadPoolExecutor.TaskCount         : 1"), out);
		assertTrue(out.matches("(?s).*--> \\[1:1:Pool 1, Active \\d, TaskCount 1\n.*"), out);
	}
}
