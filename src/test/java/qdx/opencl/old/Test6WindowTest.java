/*
 * Runs Test6 inside this JVM with its standard output captured, then checks the window's picture
 * and printed intensity, resizes the window and drives the controls. The fields are static because
 * the one window and capture buffer are shared by every test. Name ordering makes the resize and
 * control tests act on the window the first test has seen drawn.
 */
package qdx.opencl.old;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts Test6 as its main does, reads the picture back from its window and its INTENSITY lines
 * from standard output. The torus ring crosses (0.73, 0.5) of the window; its hole is the centre.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Test6WindowTest {
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static PrintStream out = System.out;
	private static Component panel;

	@BeforeClass
	public static void start() {
		// Output is swapped before main runs so each line Test6 prints lands in printed; the
		// stream flushes on every println.
		System.setOut(new PrintStream(printed, true));
		Test6.main(new String[0]);
		panel = Screen.panel();
	}

	@AfterClass
	public static void close() {
		Screen.dispose(panel);
		// Puts back the stream saved at class load, so later test classes print to the console
		// again.
		System.setOut(out);
	}

	@Test
	public void test1ShowsTorusAndPrintsIntensity() {
		// Polls until rendering catches up: the ring sample turns bright while the hole and the
		// corner stay black.
		Screen.waitUntil("the torus shows on black", () -> Screen.grey(panel, 0.73, 0.5) > 128
				&& Screen.grey(panel, 0.5, 0.5) == 0 && Screen.grey(panel, 0.05, 0.05) == 0);
		// Only the first INTENSITY value printed so far is checked; it must parse as a float above
		// 0.
		Matcher intensity = Pattern.compile("INTENSITY: (\\S+)").matcher(printed.toString());
		assertTrue(intensity.find());
		assertTrue(Float.parseFloat(intensity.group(1)) > 0);
	}

	@Test
	public void test2ResizeKeepsPictureFillingWindow() {
		SwingUtilities.getWindowAncestor(panel).setSize(800, 700);
		Screen.waitUntil("the picture fills the resized window", () -> panel.getWidth() == 800
				&& Screen.grey(panel, 0.73, 0.5) > 128 && Screen.grey(panel, 0.5, 0.5) == 0);
	}

	@Test
	public void test3ControlsRedraw() {
		Screen.assertControlsRedraw(panel);
	}
}
