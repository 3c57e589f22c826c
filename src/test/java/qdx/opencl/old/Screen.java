package qdx.opencl.old;

import static org.junit.Assert.fail;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Test helper for the viewer windows under Xvfb: finds the GL panel of the "Render Test" window,
 * reads its pixels back from the screen and drives the mouse over it.
 */
class Screen {
	private static Robot robot;

	static {
		// Robot cannot be made in a headless JVM, so this class needs a display such as Xvfb.
		try {
			robot = new Robot();
		} catch (AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the visible "Render Test" window and returns the panel it shows. */
	static Component panel() {
		// 300 tries 200 ms apart, about 60 seconds in all.
		for (int i = 0; i < 300; i++) {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && "Render Test".equals(frame.getTitle())) {
					// The first component of the content pane is taken to be the GL panel.
					return ((JFrame) frame).getContentPane().getComponent(0);
				}
			}
			robot.delay(200);
		}
		throw new AssertionError("no Render Test window");
	}

	static void dispose(Component panel) {
		SwingUtilities.getWindowAncestor(panel).dispose();
	}

	/** Red of the pixel at the fractions fx across and fy down the panel. */
	static int grey(Component panel, double fx, double fy) {
		Point corner = panel.getLocationOnScreen();
		// Only red is read; it stands for the grey level when red, green and blue are equal.
		return robot.getPixelColor(corner.x + (int) (fx * panel.getWidth()),
				corner.y + (int) (fy * panel.getHeight())).getRed();
	}

	static int[] pixels(Component panel) {
		Rectangle area = new Rectangle(panel.getLocationOnScreen(), panel.getSize());
		// One ARGB int per pixel, row by row.
		return robot.createScreenCapture(area).getRGB(0, 0, area.width, area.height, null, 0, area.width);
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		// Checks at once, then every 200 ms for about 60 seconds before failing.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			robot.delay(200);
		}
		fail(what);
	}

	/** The picture once it stays the same for half a second. */
	static int[] stablePixels(Component panel) {
		int[] last = pixels(panel);
		// Up to 60 checks 500 ms apart, about 30 seconds.
		for (int i = 0; i < 60; i++) {
			robot.delay(500);
			int[] now = pixels(panel);
			if (Arrays.equals(last, now)) {
				return now;
			}
			last = now;
		}
		throw new AssertionError("the picture never settles");
	}

	/** Drag, Ctrl-drag and a wheel notch each change the picture. */
	static void assertControlsRedraw(Component panel) {
		Point centre = panel.getLocationOnScreen();
		centre.translate(panel.getWidth() / 2, panel.getHeight() / 2);
		changes(panel, "drag", () -> drag(centre));
		changes(panel, "Ctrl-drag", () -> {
			// Ctrl is held for the whole drag and released after it.
			robot.keyPress(KeyEvent.VK_CONTROL);
			drag(centre);
			robot.keyRelease(KeyEvent.VK_CONTROL);
		});
		changes(panel, "the wheel", () -> robot.mouseWheel(1));
	}

	private static void changes(Component panel, String what, Runnable action) {
		// Waiting for a steady picture first keeps a redraw already under way from passing as a
		// change.
		int[] before = stablePixels(panel);
		action.run();
		waitUntil(what + " changes the picture", () -> !Arrays.equals(before, pixels(panel)));
	}

	private static void drag(Point from) {
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Moves 40 pixels right and 20 down while the button is held.
		robot.mouseMove(from.x + 40, from.y + 20);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	static void pressEnter() {
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
	}
}
