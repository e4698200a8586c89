/*
 * Prints the same large number via String.valueOf for a long and a double, and via String.format
 * with two decimals.
 */
package org.talnolin._tests;

public class NumberToStringTestMain {

	public static void main(String[] args) throws Exception {

		System.out.println(">>>>> main <<<<<");

		if (Boolean.TRUE) {
			test01();
		}

	}

	private static void test01() throws Exception {
		System.out.println(">>>>> test01 <<<<<");

		if (Boolean.TRUE) {
			long lVal = 12300000000000L;
			String strVal = String.valueOf(lVal);
			System.out.printf(">>>>> [%s]\n", strVal);
		}

		if (Boolean.TRUE) {
			// String.valueOf switches to scientific notation for doubles of 10^7 and above, giving
			// "1.23E13" here. The long gives "12300000000000", and "%.2f" gives
			// "12300000000000.00".
			double dblVal = 12300000000000.0;
			String strVal = String.valueOf(dblVal);
			System.out.printf(">>>>> [%s]\n", strVal);
		}

		if (Boolean.TRUE) {
			double dblVal = 12300000000000.0;
			String strVal = String.format("%.2f", dblVal);
			System.out.printf(">>>>> [%s]\n", strVal);
		}
		
	}


}
