package qdx.opencl.old;

import org.jocl.CL;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;

/**
 * One OpenCL kernel with its own context and command queue on the first device of the first
 * platform. RenderCL and NormalizeCL each build theirs from source in initialize.
 */
abstract class KernelCL {
	private String source;
	private String name;
	protected cl_context context;
	protected cl_command_queue commandQueue;
	protected cl_kernel kernel;

	KernelCL(String source, String name) {
		this.source = source;
		this.name = name;
	}

	/** Creates the context and queue and builds the kernel. */
	public void initialize() {
		// With exceptions on, every CL call below throws a CLException on failure instead of
		// returning an error code, so no result needs checking.
		CL.setExceptionsEnabled(true);
		// Only the first platform and the first device of any type are taken, whichever they are.
		cl_platform_id[] platforms = new cl_platform_id[1];
		CL.clGetPlatformIDs(1, platforms, null);
		cl_device_id[] devices = new cl_device_id[1];
		CL.clGetDeviceIDs(platforms[0], CL.CL_DEVICE_TYPE_ALL, 1, devices, null);
		cl_context_properties properties = new cl_context_properties();
		properties.addProperty(CL.CL_CONTEXT_PLATFORM, platforms[0]);
		context = CL.clCreateContext(properties, 1, devices, null, null, null);
		commandQueue = CL.clCreateCommandQueue(context, devices[0], 0, null);
		cl_program program = CL.clCreateProgramWithSource(context, 1, new String[] { source }, null, null);
		// A compile error in the kernel source throws here, before the kernel is looked up by
		// name.
		CL.clBuildProgram(program, 0, null, null, null, null);
		// The name must match a __kernel function in the source exactly.
		kernel = CL.clCreateKernel(program, name, null);
	}

	public cl_context getContext() {
		return context;
	}

	public cl_command_queue getCommandQueue() {
		return commandQueue;
	}
}
