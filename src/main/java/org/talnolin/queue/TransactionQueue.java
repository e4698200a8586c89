package org.talnolin.queue;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Transaction queue
 */
@Component
public class TransactionQueue {
	
	private static final Logger log = LoggerFactory.getLogger(TransactionQueue.class);
	
	private final Vector<Object> queue = new Vector<Object>(5, 5);
	private int size = 0;
	
	public TransactionQueue() {
		if (!Boolean.TRUE) log.debug(">>>>> in class " + getClass().getSimpleName());
	}
	
	/**
	 * to push Object data to queue, notify to getting thread
	 */
	public synchronized int put(Object object) throws Exception {
		// Null is refused because get returns null to mean nothing was taken.
		if (object == null) {
			throw new Exception("[WARN] object parameter is null pointer");
		}
		queue.addElement(object);
		size++;
		// Wakes one thread blocked in get.
		notify();
		return size;
	}

	/**
	 * to get Object from queue, wait Object data until is put from other thread 
	 */
	public synchronized Object get() throws Exception {
		Object object;
		
		try { 
			// Waits only while the queue is empty. An interrupt is swallowed; the size check below
			// then returns null if nothing is queued.
			while (size <= 0) wait(); 
		} catch (InterruptedException e) { 
		}	//no timeout
		
		if (size <= 0) {
			return null;
		}
		
		// FIFO: the oldest element is taken first.
		object = queue.elementAt(0);
		queue.remove(0);
		size--;
		return object;
	}

	/**
	 * to get Object from queue, wait Object data max. waittime until is put from other thread 
	 */
	public synchronized Object get(long waittime) throws Exception {
		Object object;
		
		try { 
			// Waits only when the queue is empty. A waittime of 0 waits without limit, as Object.wait
			// does.
			if (size <= 0) wait(waittime); 
		} catch (InterruptedException e) { 
		}
		
		if (size <= 0) {
			return null;
		}
		
		object = queue.elementAt(0);
		queue.remove(0);
		size--;
		return object;
	}

	/**
	 * To empty all elements in queue
	 */
	public synchronized void clear() {
		queue.removeAllElements();
		size = 0;
	}
	
	/**
	 * To get current size of queue
	 */
	public synchronized int getSize() {
		return size;
	}
}


//[EOF]
