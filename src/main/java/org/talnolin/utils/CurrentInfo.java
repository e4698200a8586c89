package org.talnolin.utils;

/**
 * @description : the caller's class, method and line, e.g. "a.b.Main.test01(42)"
 */
public class CurrentInfo {
	public static String get() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return String.format("%s.%s(%d)", caller.getClassName(), caller.getMethodName(), caller.getLineNumber());
	}
}


//[EOF]
