package qdx.opencl.old;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.cl_mem;
import org.junit.Test;

/** RenderCL and NormalizeCL on the OpenCL device, with no window. */
public class KernelsTest {

	/**
	 * A 1x1x2 grid seen from z = 3.5 along -z: the back cell emits, and the front cell absorbs in
	 * the second run, so the middle pixel drops from the back cell's depth, 1, to exp(-2) of it.
	 */
	@Test
	public void renderEmitsAndAbsorbsAlongTheRay() {
		RenderCL renderer = new RenderCL();
		renderer.initialize();
		// Identity rotation with the eye at z = 3.5, so the middle ray passes the front cell (z
		// index 1) and then the back cell (index 0).
		renderer.setViewMatrix(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 3.5f });
		renderer.setGridWidth(1);
		renderer.setGridHeight(1);
		renderer.setGridDepth(2);
		renderer.setImageWidth(8);
		renderer.setImageHeight(8);
		renderer.setJArray(new float[] { 1, 0 });
		float[] clear = new float[64];
		renderer.setKArray(new float[] { 0, 0 });
		renderer.setOutputArray(clear);
		renderer.run();
		float[] dimmed = new float[64];
		renderer.setKArray(new float[] { 0, 2 });
		renderer.setOutputArray(dimmed);
		renderer.run();

		// Pixel (4, 4) has u = v = 0.125, just off the centre, so its path is slightly longer than
		// 1; hence the tolerance.
		assertEquals(1, clear[4 * 8 + 4], 0.05);
		assertEquals(Math.exp(-2), dimmed[4 * 8 + 4], 0.02);
		// The corner ray passes beside the box.
		assertEquals(0, clear[0], 0);
	}

	@Test
	public void normalizeScalesToTheLargestAndKeepsZeroBlack() {
		NormalizeCL normalizer = new NormalizeCL();
		normalizer.initialize();
		// Byte -1 is 255; 63 and 127 are 1/4 and 2/4 of 255, truncated.
		assertArrayEquals(new byte[] { 0, 0, 0, -1, 63, 63, 63, -1, 127, 127, 127, -1, -1, -1, -1, -1 },
				normalize(normalizer, new float[] { 0, 1, 2, 4 }));
		assertArrayEquals(new byte[] { 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1 },
				normalize(normalizer, new float[4]));
	}

	/** Normalizes a 2x2 image into a pixel buffer made and read as Test5 does. */
	private byte[] normalize(NormalizeCL normalizer, float[] values) {
		// 16 bytes: four RGBA pixels.
		cl_mem pixels = CL.clCreateBuffer(normalizer.getContext(), CL.CL_MEM_WRITE_ONLY, 16, null, null);
		normalizer.setArray(values);
		normalizer.setImageWidth(2);
		normalizer.setImageHeight(2);
		normalizer.setPixelArray(pixels);
		normalizer.run();
		byte[] bytes = new byte[16];
		// Read on the same queue after run has finished.
		CL.clEnqueueReadBuffer(normalizer.getCommandQueue(), pixels, true, 0, 16, Pointer.to(bytes), 0, null, null);
		CL.clReleaseMemObject(pixels);
		return bytes;
	}
}
