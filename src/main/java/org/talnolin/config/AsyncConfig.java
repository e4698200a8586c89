package org.talnolin.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Enables @Async and declares the executors that the workers name. Each has one thread and no
 * queue, so a second processing() call while the first still runs is refused with
 * TaskRejectedException.
 */
@Configuration
@EnableAsync
public class AsyncConfig extends AsyncConfigurerSupport {

	@Bean(name = "async_closer")
	public ThreadPoolTaskExecutor asyncCloser() { return executor("async_closer"); }

	@Bean(name = "async_receiver")
	public ThreadPoolTaskExecutor asyncReceiver() { return executor("async_receiver"); }

	@Bean(name = "async_apiagent")
	public ThreadPoolTaskExecutor asyncApiAgent() { return executor("async_apiagent"); }

	@Bean(name = "async_sender")
	public ThreadPoolTaskExecutor asyncSender() { return executor("async_sender"); }

	@Bean(name = "async_auther")
	public ThreadPoolTaskExecutor asyncAuther() { return executor("async_auther"); }

	private ThreadPoolTaskExecutor executor(String name) {
		ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
		taskExecutor.setCorePoolSize(1);
		taskExecutor.setMaxPoolSize(1);
		taskExecutor.setQueueCapacity(0);
		taskExecutor.setThreadNamePrefix(name + "-");
		return taskExecutor;
	}
}
