/*
 * Tests a RenderGrid over a cube 100 units wide with 128 cells per axis: cell-to-position round
 * trips, and linear indices where x varies fastest.
 */
package qdx.render.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import qdx.bounds.Bounds3d;

public class RenderGridTest {
	private RenderGrid grid = new RenderGrid(new Bounds3d(-50, 50, -50, 50, -50, 50), 128);

	@Test
	public void getIndexInvertsGetPositionInsideAndOutside() {
		assertArrayEquals(new int[] { 0, 127, 64 }, grid.getIndex(grid.getPosition(0, 127, 64)));
		// A z of -100 lies outside the grid, yet still round-trips.
		assertArrayEquals(new int[] { 3, 7, -100 }, grid.getIndex(grid.getPosition(3, 7, -100)));
	}

	@Test
	public void linearIndexAtAndPastTheEdges() {
		assertEquals(3 * 128 * 128 + 2 * 128 + 1, grid.getLinearIndex(1, 2, 3));
		assertEquals(128 * 128 * 128 - 1, grid.getLinearIndex(127, 127, 127));
		// An x of 128 is one past the last cell, 127, so it maps to -1.
		assertEquals(-1, grid.getLinearIndex(128, 0, 0));
	}
}
