/*
 * Runs the PropsObject printing methods; test01 runs and test02, guarded by !Boolean.TRUE, is
 * skipped.
 */
package org.talnolin._tests;

import java.time.LocalDateTime;

import org.talnolin.props.PropsObject;
import org.talnolin.utils.CurrentInfo;

public class PropsUtilTestMain {

	public static void main(String[] args) throws Exception {

		System.out.printf("DEV-20230416 >>>>> %s %s\n", CurrentInfo.get(), LocalDateTime.now());

		if (Boolean.TRUE) { test01(); }
		if (!Boolean.TRUE) { test02(); }

	}

	private static void test01() throws Exception {

		System.out.printf("DEV-20230416 >>>>> %s\n", CurrentInfo.get());
		
		// The static print runs before any PropsObject instance is created, followed by the
		// instance's printProps.
		PropsObject.printStatic();

		PropsObject po = new PropsObject();
		po.printProps();

	}

	private static void test02() throws Exception {

		System.out.printf("DEV-20230416 >>>>> %s\n", CurrentInfo.get());

	}

}
