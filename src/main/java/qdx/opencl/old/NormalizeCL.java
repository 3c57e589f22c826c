package qdx.opencl.old;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_mem;

/**
 * Turns one float per pixel into RGBA bytes in an OpenCL buffer: grey is the value over the largest
 * value times 255, alpha 255, and every pixel is black when the largest value is 0.
 */
public class NormalizeCL extends KernelCL {
	/**
	 * Example: values 0, 1, 2 and 4 give largest 4 and greys 0, 63, 127 and 255, the conversion
	 * truncating 63.75 and 127.5. Negative values clamp to 0.
	 */
	private static final String SOURCE = "__kernel void normalizeValues(__global const float* values, float largest,"
			+ " __global uchar4* pixels) {\n"
			+ "	int i = get_global_id(0);\n"
			+ "	uchar grey = largest > 0 ? convert_uchar_sat(values[i] / largest * 255.0f) : 0;\n"
			+ "	pixels[i] = (uchar4)(grey, grey, grey, 255);\n"
			+ "}\n";
	private float[] array;
	private int imageWidth, imageHeight;
	private cl_mem pixelArray;

	public NormalizeCL() {
		super(SOURCE, "normalizeValues");
	}

	public void setArray(float[] array) {
		this.array = array;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	/** The buffer, made in this context, that receives imageWidth * imageHeight * 4 bytes. */
	public void setPixelArray(cl_mem pixelArray) {
		this.pixelArray = pixelArray;
	}

	/** Writes the pixels and waits until they are in the pixel buffer. */
	public void run() {
		// Only the first width * height values are read, so the array may be longer but not
		// shorter.
		int count = imageWidth * imageHeight;
		// Starting at 0, negative values never raise largest; all-zero or all-negative input
		// leaves it 0, and the kernel then writes black.
		float largest = 0;
		for (int i = 0; i < count; i++) {
			largest = Math.max(largest, array[i]);
		}
		// A new device copy of the values on every run, released once the kernel has finished.
		cl_mem values = CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
				Sizeof.cl_float * count, Pointer.to(array), null);
		CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(values));
		CL.clSetKernelArg(kernel, 1, Sizeof.cl_float, Pointer.to(new float[] { largest }));
		CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(pixelArray));
		// One work item per pixel, so pixelArray must hold at least count * 4 bytes.
		CL.clEnqueueNDRangeKernel(commandQueue, kernel, 1, null, new long[] { count }, null, 0, null, null);
		// Waits so that the values buffer is no longer in use when it is released below.
		CL.clFinish(commandQueue);
		CL.clReleaseMemObject(values);
	}
}
