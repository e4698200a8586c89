/*
 * Spring Boot calls run once at startup; it starts a background daemon thread named "KDaemon-"
 * that only sleeps in 10-second steps, and returns without waiting for it. Being a daemon, the
 * thread does not keep the JVM alive, and an interrupt during a sleep ends its loop.
 */
package org.talnolin.daemon;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class DaemonRunner implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(DaemonRunner.class);

    @Override
    public void run(String... args) throws Exception {
        System.out.println(">>>>> DaemonRunner.run...start...");

        Thread daemonThread = new Thread(() -> {
            Thread.currentThread().setName("KDaemon-");
            System.out.println(">>>>> DaemonRunner.thread...start..." + Thread.currentThread().getName());
            int i = 0;
            while (true) {
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (Exception e) {
                    log.error("Daemon Thread Error = {}, {}", i, e.getMessage());
                    break;
                }
            }
            System.out.println(">>>>> DaemonRunner.thread...finish..." + Thread.currentThread().getName());
        });

        // Must be set before start, or Thread throws IllegalThreadStateException.
        daemonThread.setDaemon(true);
        daemonThread.start();

        System.out.println(">>>>> DaemonRunner.run...finish...");
    }
}
