/*
 * Checks Test5.getIndex: (1, 2, 3) in a 100-cube is 3 * 10000 + 2 * 100 + 1 = 30201, and x = 100
 * is outside.
 */
package qdx.opencl.old;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Test5Test {

	@Test
	public void getIndexRunsXFastestAndRejectsOutside() {
		Test5 test5 = new Test5();
		assertEquals(30201, test5.getIndex(1, 2, 3, 100, 100, 100));
		assertEquals(-1, test5.getIndex(100, 0, 0, 100, 100, 100));
	}
}
