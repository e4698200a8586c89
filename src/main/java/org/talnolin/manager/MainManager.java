/*
 * Reads timing and resource settings from the Spring Environment, loads the transaction layouts
 * into JsonMapper, then runs a fixed number of polling cycles. Each cycle calls the closer,
 * receiver, API agent and sender workers in that order and then sleeps. The whole sequence runs
 * when the container invokes the @Bean method mainProcessing, which must call initParams before
 * looping.
 */
package org.talnolin.manager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.stereotype.Component;
import org.talnolin.async.agent.AsyncApiAgent;
import org.talnolin.async.closer.AsyncCloser;
import org.talnolin.async.receiver.AsyncReceiver;
import org.talnolin.async.sender.AsyncSender;
import org.talnolin.mapper.JsonMapper;

@Component
public class MainManager {
	private static final Logger log = LoggerFactory.getLogger(MainManager.class);

	@Autowired
	private ResourceLoader resourceLoader;

	@Autowired
	private Environment env;

	/**
	 * Each of these three stays at its placeholder (null or -1) until initParams fills it from
	 * properties.
	 */
	private String title = null;
	private int sleepSec = -1;
	/**
	 * Despite the name, this is the number of cycles mainProcessing runs, not a delay.
	 */
	private int loopSleep = -1;

	private String jsonPath = null;
	private String trxInfoPattern = null;
	
	@Autowired
	private AsyncCloser asyncCloser;
	@Autowired
	private AsyncReceiver asyncReceiver;
	@Autowired
	private AsyncSender asyncSender;
	@Autowired
	private AsyncApiAgent asyncApiAgent;
	
	/**
	 * Integer.valueOf throws NumberFormatException if either sleep property is missing or not an
	 * integer, which aborts startup before any cycle runs.
	 */
	private void initParams() throws Exception {
		if (true) {
			title = env.getProperty("MainManager.message");

			sleepSec = Integer.valueOf(env.getProperty("MainManager.sleep.sec"));
			loopSleep = Integer.valueOf(env.getProperty("MainManager.loop.sleep"));
			
			System.out.println(">>>>> MainManager.title = " + title);
			System.out.println(">>>>> MainManager.sleepSec = " + sleepSec);
			System.out.println(">>>>> MainManager.loopSleep = " + loopSleep);
		}
		
		log.info("MainManager: [sleepSec:loopSleep] = [{}:{}]", sleepSec, loopSleep);

		if (true) {
			jsonPath = env.getProperty("apiAgent.jsonPath");
			trxInfoPattern = env.getProperty("apiAgent.trxInfoPattern");
			
			System.out.println(">>>>> AsyncApiAgent.jsonPath = " + jsonPath);
			System.out.println(">>>>> AsyncApiAgent.trxInfoPattern = " + trxInfoPattern);
			
			// getURI throws IOException if the configured path cannot be resolved to a URI, so a
			// bad apiAgent.jsonPath fails here.
			Resource resource = resourceLoader.getResource(jsonPath);
			System.out.println(">>>>> " + resource.exists());
			System.out.println(">>>>> " + resource.getDescription());
			System.out.println(">>>>> " + resource.getURI());
			System.out.println(">>>>> " + resource.getURI().getPath());
			System.out.println(">>>>> " + resource.getURI().getRawPath());
		}
		
		log.info("MainManager: [jsonPath:trxInfoPattern] = [{}:{}]", jsonPath, trxInfoPattern);
		
		// Must run before any worker uses JsonMapper, since its layout map is empty until then.
		if (true) JsonMapper.init(resourceLoader, trxInfoPattern);
	} 

	@Bean(name="MainManager.mainProcessing")
	public void mainProcessing() throws Exception {
		initParams();
		
		System.out.println(">>>>> MainManager.mainProcessing...start...");
		
		// Example: loopSleep 3 and sleepSec 5 give three cycles with about 15 seconds of sleep in
		// total; a loopSleep of 0 or less runs no cycle.
		for (int i = 0; i < loopSleep; i++) {
			// A TaskRejectedException from one worker skips the workers after it in this cycle,
			// but the loop still sleeps and continues.
			try {
				asyncCloser.processing();
				asyncReceiver.processing();
				asyncApiAgent.processing();
				asyncSender.processing();
			} catch (TaskRejectedException e) {
				System.out.println("Exception: TaskRejectedException...");
			}
			TimeUnit.SECONDS.sleep(sleepSec);

			System.out.println(">>>>> MainManager.for-loop..." + i + ": " + Thread.currentThread().getName());
		} // end-of-for ~ next
		System.out.println(">>>>> MainManager.mainProcessing...finish...");
	}

}
