package qdx.opencl.old;

import static org.junit.Assert.assertEquals;

import java.awt.Component;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts Test5 as its main does and reads the picture back from its window. The sphere fills cells
 * 0..40 of the grid, so its disc lies left of and below the centre, around (0.35, 0.65) of the window.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Test5WindowTest {
	/**
	 * Shared by all tests, which run in name order, so each sees the window as the one before it
	 * left it.
	 */
	private static Component panel;

	@BeforeClass
	public static void start() {
		Test5.main(new String[0]);
		panel = Screen.panel();
	}

	@AfterClass
	public static void close() {
		Screen.dispose(panel);
	}

	@Test
	public void test1ShowsSphere() {
		// (0.95, 0.05) is the top right corner, well away from the disc, so it must be black.
		Screen.waitUntil("the sphere shows on black",
				() -> Screen.grey(panel, 0.35, 0.65) > 128 && Screen.grey(panel, 0.95, 0.05) == 0);
	}

	@Test
	public void test2ResizeKeepsPictureFillingWindow() {
		// The tests after this one see the 800 x 700 window.
		SwingUtilities.getWindowAncestor(panel).setSize(800, 700);
		Screen.waitUntil("the picture fills the resized window", () -> panel.getWidth() == 800
				&& Screen.grey(panel, 0.35, 0.65) > 128 && Screen.grey(panel, 0.95, 0.05) == 0);
	}

	@Test
	public void test3ControlsRedraw() {
		Screen.assertControlsRedraw(panel);
	}

	@Test
	public void test4FramesLeaveModelviewStackAsFound() {
		// invoke(true, ...) runs on the GL thread and waits, so depth is filled before the assert.
		int[] depth = new int[1];
		((GLAutoDrawable) panel).invoke(true, drawable -> {
			drawable.getGL().glGetIntegerv(GL2.GL_MODELVIEW_STACK_DEPTH, depth, 0);
			return true;
		});
		// A depth of 1 means each frame pops every matrix it pushed.
		assertEquals(1, depth[0]);
	}
}
