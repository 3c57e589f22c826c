package qdx.opencl.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts each program in its own JVM with Mesa told to offer GL 1.5 and no extension newer than
 * 2003, so GL_ARB_pixel_buffer_object is missing: the program waits on its dialog and exits once
 * Enter dismisses it.
 */
public class MissingExtensionWindowTest {

	@Test
	public void dialogThenExit() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		for (Class<?> program : new Class<?>[] { Test5.class, Test6.class }) {
			// Output is discarded so that a full pipe can never block the child process.
			ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
					program.getName()).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);
			builder.environment().put("MESA_GL_VERSION_OVERRIDE", "1.5");
			builder.environment().put("MESA_EXTENSION_MAX_YEAR", "2003");
			Process process = builder.start();
			// A false result means the process is still running after 5 seconds, held by the
			// dialog.
			assertFalse(program + " ends before the dialog is dismissed", process.waitFor(5, TimeUnit.SECONDS));
			// Enter is pressed on every poll, so a dialog that appears late is still dismissed.
			Screen.waitUntil(program + " exits after the dialog", () -> {
				Screen.pressEnter();
				return !process.isAlive();
			});
			assertEquals(0, process.exitValue());
		}
	}
}
