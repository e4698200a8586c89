/*
 * Prints a snapshot of a Spring ThreadPoolTaskExecutor to standard output, as a framed multi-line
 * report or as one indented line. Both read the wrapper's pool settings and counters first, then
 * the task counts of the underlying ThreadPoolExecutor. Each value is read separately, so on a
 * busy pool the numbers may not agree with each other.
 */
package org.talnolin.utils;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 실행 중 쓰레드풀(Pool)과 태스크(Task)를 출력하는 유틸리티
 */
public class PrintExecutor {
    /**
     * Collects the report in a buffer and prints it between two separator lines; labels are padded
     * to one width so the values line up.
     */
    public static void printAll(final ThreadPoolTaskExecutor taskExecutor) {
        StringBuffer sb = new StringBuffer();

        sb.append(String.format("\t- %s : %d", "ThreadPoolTaskExecutor.CorePoolSize    ", taskExecutor.getCorePoolSize())).append('\n');	//Core 사이즈 (Fixed)
        sb.append(String.format("\t- %s : %d", "ThreadPoolTaskExecutor.MaxPoolSize     ", taskExecutor.getMaxPoolSize())).append('\n');		//Max 사이즈 (Fixed)
        sb.append(String.format("\t- %s : %d", "ThreadPoolTaskExecutor.PoolSize        ", taskExecutor.getPoolSize())).append('\n');		//쓰레드 풀 현재 사이즈
        sb.append(String.format("\t- %s : %d", "ThreadPoolTaskExecutor.ActiveCount     ", taskExecutor.getActiveCount())).append('\n');		//쓰레드 실행 수
        sb.append(String.format("\t- %s : %d", "ThreadPoolTaskExecutor.KeepAliveSeconds", taskExecutor.getKeepAliveSeconds())).append('\n');	//설정 값
        sb.append('\n');
        // Spring throws IllegalStateException here if the executor has not been initialized yet.
        final ThreadPoolExecutor poolExecutor	= taskExecutor.getThreadPoolExecutor();
        sb.append(String.format("\t- %s : %d", "ThreadPoolExecutor.TaskCount        ", poolExecutor.getTaskCount())).append('\n');
        sb.append(String.format("\t- %s : %d", "ThreadPoolExecutor.Queue.size()     ", poolExecutor.getQueue().size())).append('\n');		//큐 사이즈
        sb.append(String.format("\t- %s : %s", "ThreadPoolExecutor.isShutdown       ", poolExecutor.isShutdown())).append('\n');
        sb.append(String.format("\t- %s : %s", "ThreadPoolExecutor.isTerminated     ", poolExecutor.isTerminated())).append('\n');
        // This label is one character longer than the others, so the format drops the space before
        // the colon to keep the alignment.
        sb.append(String.format("\t- %s: %d", "ThreadPoolExecutor.CompletedTaskCount", poolExecutor.getCompletedTaskCount())).append('\n');	//수행 완료된

        System.out.println("\t------------------------------------");
        System.out.print(sb.toString());
        System.out.println("\t------------------------------------");
    }

	/**
	 * Simple print one line format
	 */
	public static void printLine(final ThreadPoolTaskExecutor taskExecutor) {
		// For core 2, max 4, 3 pool threads, 1 active and 10 tasks, this prints five tabs, then
		// "--> [2:4:Pool 3, Active 1, TaskCount 10" and a newline.
		StringBuffer sb = new StringBuffer();
        sb.append("\t\t\t\t\t");
		sb.append("-->").append(" ");
		sb.append("[");
		sb.append(String.format("%d", taskExecutor.getCorePoolSize())).append(":");
		sb.append(String.format("%d", taskExecutor.getMaxPoolSize())).append(":");
		sb.append(String.format("Pool %d", taskExecutor.getPoolSize())).append(", ");
		sb.append(String.format("Active %d", taskExecutor.getActiveCount())).append(", ");
        final ThreadPoolExecutor poolExecutor	= taskExecutor.getThreadPoolExecutor();
        sb.append(String.format("TaskCount %d", poolExecutor.getTaskCount()));
        sb.append('\n');
        
        System.out.print(sb.toString());
	}
}


//[EOF]
