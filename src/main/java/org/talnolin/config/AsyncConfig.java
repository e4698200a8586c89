package org.talnolin.config;

import org.springframework.scheduling.annotation.AsyncConfigurerSupport;

/**
 * Extends AsyncConfigurerSupport with no overrides, so it adds no executor or exception handler of
 * its own.
 */
public class AsyncConfig extends AsyncConfigurerSupport {
}
