package org.talnolin.utils;

/**
 * @description : Thread.sleep without the checked exception
 */
public class Sleep {
	public static void run(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}


//[EOF]
