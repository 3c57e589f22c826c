package qdx.opencl.old;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_mem;

/**
 * Renders a grid of emission (j) and absorption (k) values placed in the box [-1, 1]^3. Each pixel
 * casts a ray from the eye at M (0, 0, 0, 1) along the 3x3 part of M applied to (u, v, -2), u and v
 * running -1..1 across the image, row 0 at the bottom. Each step ds adds j ds exp(-tau) to the pixel
 * and k ds to tau.
 */
public class RenderCL extends KernelCL {
	/**
	 * m is row-major: m[3], m[7] and m[11] form the translation column, used as the eye, and
	 * columns 0, 1 and 2 take u, v and -2. Pixels are sampled at their centres, so x = 0 of 8
	 * gives u = -0.875. Cell indices run x fastest, then y, then z, as in RenderGrid, and are
	 * clamped so samples on a face read the border cell. A ray that misses the box has near >= far
	 * and leaves 0.
	 */
	private static final String SOURCE = "__kernel void render(__global const float* j, __global const float* k,"
			+ " __constant float* m, int gridWidth, int gridHeight, int gridDepth, int imageWidth,"
			+ " int imageHeight, __global float* output) {\n"
			+ "	int x = get_global_id(0), y = get_global_id(1);\n"
			+ "	float u = (x + 0.5f) * 2 / imageWidth - 1, v = (y + 0.5f) * 2 / imageHeight - 1;\n"
			+ "	float3 eye = (float3)(m[3], m[7], m[11]);\n"
			+ "	float3 dir = normalize((float3)(m[0] * u + m[1] * v - 2 * m[2], m[4] * u + m[5] * v - 2 * m[6],"
			+ " m[8] * u + m[9] * v - 2 * m[10]));\n"
			// where the ray enters and leaves the box, clipped to start at the eye
			+ "	float3 t0 = (-1 - eye) / dir, t1 = (1 - eye) / dir;\n"
			+ "	float3 tNear = fmin(t0, t1), tFar = fmax(t0, t1);\n"
			+ "	float near = fmax(fmax(fmax(tNear.x, tNear.y), tNear.z), 0.0f);\n"
			+ "	float far = fmin(fmin(tFar.x, tFar.y), tFar.z);\n"
			// half a cell of the largest side, the box being 2 wide
			+ "	float ds = 1.0f / max(max(gridWidth, gridHeight), gridDepth);\n"
			+ "	int3 size = (int3)(gridWidth, gridHeight, gridDepth);\n"
			+ "	float sum = 0, tau = 0;\n"
			+ "	for (float t = near + ds / 2; t < far; t += ds) {\n"
			+ "		float3 p = (eye + dir * t + 1) / 2 * convert_float3(size);\n"
			+ "		int3 c = clamp(convert_int3_rtn(p), (int3)(0), size - 1);\n"
			+ "		int i = (c.z * gridHeight + c.y) * gridWidth + c.x;\n"
			+ "		sum += j[i] * ds * exp(-tau);\n"
			+ "		tau += k[i] * ds;\n"
			+ "	}\n"
			+ "	output[y * imageWidth + x] = sum;\n"
			+ "}\n";
	/**
	 * Device copies owned by this object; copy releases the previous buffer before making the
	 * next.
	 */
	private cl_mem jMem, kMem;
	private float[] viewMatrix;
	/**
	 * Must hold imageWidth * imageHeight floats, since run reads that many into it.
	 */
	private float[] outputArray;
	private int gridWidth, gridHeight, gridDepth;
	private int imageWidth, imageHeight;

	public RenderCL() {
		super(SOURCE, "render");
	}

	/** Copies the emission values to the device; call after initialize. */
	public void setJArray(float[] jArray) {
		jMem = copy(jMem, jArray);
	}

	/** Copies the absorption values to the device; call after initialize. */
	public void setKArray(float[] kArray) {
		kMem = copy(kMem, kArray);
	}

	/**
	 * CL_MEM_COPY_HOST_PTR copies the array when the buffer is made, so later edits to the Java
	 * array reach the device only when it is set again.
	 */
	private cl_mem copy(cl_mem old, float[] array) {
		if (old != null) {
			CL.clReleaseMemObject(old);
		}
		return CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
				Sizeof.cl_float * array.length, Pointer.to(array), null);
	}

	/** The row-major 3x4 matrix, read again on every run. */
	public void setViewMatrix(float[] viewMatrix) {
		this.viewMatrix = viewMatrix;
	}

	public void setGridWidth(int gridWidth) {
		this.gridWidth = gridWidth;
	}

	public void setGridHeight(int gridHeight) {
		this.gridHeight = gridHeight;
	}

	public void setGridDepth(int gridDepth) {
		this.gridDepth = gridDepth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	/** Receives one float per pixel, index y * imageWidth + x. */
	public void setOutputArray(float[] outputArray) {
		this.outputArray = outputArray;
	}

	/** Renders into the output array. */
	public void run() {
		int count = imageWidth * imageHeight;
		// The matrix is copied on every run, so edits to the array show on the next run; it must
		// hold at least 12 floats.
		cl_mem matrix = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
				Sizeof.cl_float * 12, Pointer.to(viewMatrix), null);
		cl_mem output = CL.clCreateBuffer(context, CL.CL_MEM_WRITE_ONLY, Sizeof.cl_float * count, null, null);
		// jMem and kMem must be set and hold gridWidth * gridHeight * gridDepth floats, because
		// the kernel clamps indices to that size only.
		CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(jMem));
		CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(kMem));
		CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(matrix));
		// Arguments 3 to 7 follow the kernel's order: grid width, height and depth, then image
		// width and height.
		int[] sizes = { gridWidth, gridHeight, gridDepth, imageWidth, imageHeight };
		for (int i = 0; i < sizes.length; i++) {
			CL.clSetKernelArg(kernel, 3 + i, Sizeof.cl_int, Pointer.to(new int[] { sizes[i] }));
		}
		CL.clSetKernelArg(kernel, 8, Sizeof.cl_mem, Pointer.to(output));
		// Global id 0 is x and id 1 is y; row y = 0 comes first in the output and is the bottom of
		// the image.
		CL.clEnqueueNDRangeKernel(commandQueue, kernel, 2, null, new long[] { imageWidth, imageHeight }, null,
				0, null, null);
		// A blocking read returns only after the kernel has run and outputArray is filled, so no
		// clFinish is needed.
		CL.clEnqueueReadBuffer(commandQueue, output, true, 0, Sizeof.cl_float * count, Pointer.to(outputArray),
				0, null, null);
		CL.clReleaseMemObject(matrix);
		CL.clReleaseMemObject(output);
	}
}
