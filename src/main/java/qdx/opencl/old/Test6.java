/*
 * Shows a torus voxelized into a RenderGrid, ray-cast through an OpenCL GridRenderer and drawn in
 * a Swing window through an OpenGL pixel buffer. The panel is its own GL listener: the constructor
 * builds the grid, scans the torus mesh column by column into the grid's jArray and readies the
 * normalizer. From then on init and reshape (re)create the pixel buffer and its matching OpenCL
 * buffer, and display runs render, which renders with the camera's view matrix, normalizes into
 * the OpenCL buffer, moves the pixels into the pixel buffer and draws them. Mouse handlers change
 * the camera's rotation and translation arrays and repaint.
 */
package qdx.opencl.old;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collections;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLJPanel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.cl_mem;

import qdx.bounds.Bounds3d;
import qdx.opengl.intersections.RayQuad;
import qdx.opengl.primitives.Torus;
import qdx.opengl.shapes.Quad;
import qdx.render.cameras.RenderCamera;
import qdx.render.grid.RenderGrid;
import qdx.render.opencl.renderers.old.GridRenderer;

public class Test6 extends GLJPanel implements GLEventListener {
	/**
	 * Grid space spans -50..50 on each axis; with gridSize 128 that is 100/128 units per cell.
	 */
	Bounds3d bounds = new Bounds3d(-50, 50, -50, 50, -50, 50);
	RenderGrid grid;
	GridRenderer renderer = new GridRenderer();
	NormalizeCL normalizer = new NormalizeCL();
	private float opacity = 0;
	private RenderCamera camera = new RenderCamera();
	private float[] output = null;

	/**
	 * When false, OpenCL writes into its own buffer and render copies it into the mapped pixel
	 * buffer each frame; when true the pixel buffer itself is shared with OpenCL.
	 */
	private static boolean GL_INTEROP = false;
	private boolean initialized = false;
	/**
	 * Zero means no buffer exists: display draws nothing, and initPBO and dispose release the pair
	 * only when it is nonzero.
	 */
	private int pbo = 0;
	private int imageWidth = 512, imageHeight = 512;
	private cl_mem pboMem;

	private int gridSize = 128;

	/**
	 * The grid and its data are built before the panel is shown, so the first display already has
	 * something to render.
	 */
	public Test6() {
		addGLEventListener(this);

		initialize();

		initInteraction();
	}

	/** Shows the panel in a 512x512 window; closing it ends the program. */
	public static void main(String[] args) {
		final Test6 panel = new Test6();
		JFrame frame = new JFrame("Render Test");
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				panel.runExit();
			}
		});
		panel.setPreferredSize(new Dimension(panel.imageWidth, panel.imageHeight));
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
		System.out.println("dispose() called");
		// reshape makes a new pair through initPBO if the panel is shown again.
		if (pbo != 0) {
			CL.clReleaseMemObject(pboMem);
			drawable.getGL().glDeleteBuffers(1, new int[] { pbo }, 0);
			pbo = 0;
		}
	}

	private void initialize() {
		grid = new RenderGrid(bounds, gridSize);

		// LOAD DATA
		loadData();

		normalizer.initialize();
	}

	/* EVENT HANDLING */

	private void initInteraction() {
		final Point previousPoint = new Point();
		this.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent e) {

				int dx = previousPoint.x - e.getX();
				int dy = previousPoint.y - e.getY();

				if (e.isAltDown()) {

					opacity = opacity + dx / 10000.0f;
					if (opacity < 0) {
						opacity = 0;
					}
				} else if (e.isControlDown()) {
					// Ctrl-drag pans the camera: 100 pixels shift it one unit; dx is previous
					// minus current, so dragging right gives a negative step.
					camera.getViewTranslation()[0] += dx / 100f;
					camera.getViewTranslation()[1] -= dy / 100f;
				} else {
					// A plain drag rotates the camera one unit per pixel, horizontal movement
					// about y and vertical about x.
					camera.getViewRotation()[1] += dx;
					camera.getViewRotation()[0] += dy;
				}

				previousPoint.setLocation(e.getX(), e.getY());
				repaint();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				// Keeps previousPoint current while hovering so the first drag step is measured
				// from the last pointer position.
				previousPoint.setLocation(e.getX(), e.getY());
			}
		});

		this.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel notch moves the camera one unit along z.
				camera.getViewTranslation()[2] += e.getWheelRotation();
				repaint();
			}
		});
	}

	/**
	 * Called back immediately after the OpenGL context is initialized. Sets up
	 * the pixel buffer once.
	 */
	@Override
	public void init(GLAutoDrawable drawable) {
		GL gl = drawable.getGL();
		gl.setSwapInterval(0);

		gl.glEnable(GL.GL_DEPTH_TEST);

		gl.glClearColor(0, 0f, 0f, 1);

		setupViewport(drawable);

		// Without the pixel buffer extension a dialog is shown on its own thread and the program
		// then exits; init carries on meanwhile.
		if (!gl.isExtensionAvailable("GL_ARB_pixel_buffer_object")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(null,
							"GL_ARB_pixel_buffer_object extension not available",
							"Unavailable extension", JOptionPane.OK_OPTION);
					runExit();
				}
			}).start();
		}

		// The flag keeps a repeated init from making another pixel buffer; reshape recreates it on
		// resize.
		if (initialized) {
			return;
		}

		initPBO(gl);
		initialized = true;
	}

	void initPBO(GL gl) {
		// Releases the previous GL/CL pair first so a resize does not leave the old buffers
		// allocated.
		if (pbo != 0) {
			CL.clReleaseMemObject(pboMem);
			gl.glDeleteBuffers(1, new int[] { pbo }, 0);
			pbo = 0;
		}
		// Create pixel buffer object
		int[] pboArray = new int[1];
		gl.glGenBuffers(1, pboArray, 0);
		pbo = pboArray[0];

		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbo);
		// Four bytes per RGBA pixel; the OpenCL buffer below has the same size so one read can
		// copy it over.
		gl.glBufferData(GL2.GL_PIXEL_UNPACK_BUFFER, imageWidth * imageHeight
				* 4, null, GL2.GL_STREAM_DRAW);
		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);

		// Create OpenCL buffer for sharing with OpenGL
		if (GL_INTEROP) {
			pboMem = CL.clCreateFromGLBuffer(normalizer.getContext(),
					CL.CL_MEM_WRITE_ONLY, pbo, null);
		} else {
			pboMem = CL.clCreateBuffer(normalizer.getContext(),
					CL.CL_MEM_WRITE_ONLY, imageWidth * imageHeight * 4, null,
					null);
		}
	}

	/**
	 * Sets the viewport to the drawable's size and an orthographic unit
	 * projection.
	 */
	private void setupViewport(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		gl.glViewport(0, 0, drawable.getSurfaceWidth(), drawable.getSurfaceHeight());

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Maps 0..1 to the whole viewport, so raster position (0, 0) in display is the lower-left
		// corner.
		gl.glOrtho(0.0, 1.0, 0.0, 1.0, 0.0, 1.0);
	}

	/** Called back by the animator to perform rendering. */
	@Override
	public void display(GLAutoDrawable drawable) {
		if (!initialized) {
			return;
		}
		if (pbo == 0) {
			return;
		}

		GL2 gl = drawable.getGL().getGL2();
		// The frame is computed and copied into the pixel buffer before it is drawn below.
		render(gl);

		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		gl.glDisable(GL.GL_DEPTH_TEST);

		gl.glRasterPos2i(0, 0);
		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbo);
		// With the pixel buffer bound, the last argument is a byte offset into it, so the pixels
		// come from the buffer render just filled.
		gl.glDrawPixels(imageWidth, imageHeight, GL2.GL_RGBA,
				GL2.GL_UNSIGNED_BYTE, 0);
		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);
	}

	private void render(GL gl) {
		renderer.setGrid(grid);
		// The previous output array is handed back each frame and the returned array replaces it;
		// it is null on the first frame.
		output = renderer.render(camera.getViewMatrix(), imageWidth,
				imageHeight, output);

		// In shared mode OpenCL must acquire the GL buffer before the normalizer writes into it
		// and release it afterwards.
		if (GL_INTEROP)
			CL.clEnqueueAcquireGLObjects(normalizer.getCommandQueue(), 1,
					new cl_mem[] { pboMem }, 0, null, null);

		normalizer.setArray(output);
		normalizer.setImageWidth(imageWidth);
		normalizer.setImageHeight(imageHeight);
		normalizer.setPixelArray(pboMem);

		// ACTUALL NORMALIZER NORMALIZATION HAPPENS HERE
		normalizer.run();

		if (GL_INTEROP)
			CL.clEnqueueReleaseGLObjects(normalizer.getCommandQueue(), 1,
					new cl_mem[] { pboMem }, 0, null, null);
		else {
			// The blocking read finishes the copy into the mapped buffer before it is unmapped; it
			// must be unmapped before display draws from it.
			gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbo);
			Buffer buffer = gl.glMapBuffer(GL2.GL_PIXEL_UNPACK_BUFFER,
					GL2.GL_WRITE_ONLY);
			CL.clEnqueueReadBuffer(normalizer.getCommandQueue(), pboMem, true, 0,
					4 * imageHeight * imageWidth, Pointer.to(buffer), 0, null, null);
			gl.glUnmapBuffer(GL2.GL_PIXEL_UNPACK_BUFFER);
		}

		// Adds up all output values of the frame and prints the total.
		float sum = 0;
		for (int i = 0; i < output.length; i++) {
			if (output[i] != 0) {
				sum += output[i];
			}
		}
		System.out.println("INTENSITY: " + sum);
	}

	/**
	 * Called back by the animator to indicate that the OpenGL viewport
	 * dimensions have changed.
	 */
	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width,
			int height) {
		imageWidth = width;
		imageHeight = height;

		initPBO(drawable.getGL());

		setupViewport(drawable);
	}

	/**
	 * Called back if the display is to be reconfigured.
	 */
	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged,
			boolean deviceChanged) {
	}

	/**
	 * System.exit blocks until the JVM stops, so running it on its own thread lets the calling
	 * listener or dialog thread return first.
	 */
	private void runExit() {
		// EXIT ON A SEPARATE THREAD
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.exit(0);
			}
		}).start();
	}

	/**
	 * INTERSECTION
	 * 
	 * a grid position where a ray hits a quad, together with the hit quad.
	 * Intersections are ordered and compared by their z index.
	 * 
	 */

	class Intersection implements Comparable {
		/**
		 * Grid column x, y and the grid's z index of the hit.
		 */
		public int[] point;
		public float[] quad;

		@Override
		public int compareTo(Object o) {
			Intersection io = (Intersection) o;
			if (io.point[2] < point[2]) {
				return 1;
			} else if (io.point[2] > point[2]) {
				return -1;
			} else {
				return 0;
			}
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Intersection == false) {
				return false;
			}
			Intersection io = (Intersection) o;

			// Only the z index is compared, so zList.contains treats two hits in the same z cell
			// as one and keeps the first.
			if (point[2] != io.point[2]) {
				return false;
			}
			return true;
		}
	}

	protected void loadData() {
		int size = grid.getSize();

		// 128^3 = 2,097,152 floats per array. Both are attached to the grid before drawTorus
		// writes into them.
		float[] jArray = new float[size * size * size];
		float[] kArray = new float[size * size * size];

		grid.setjArray(jArray);
		grid.setkArray(kArray);

		// Passes 40 and, inside drawTorus, 40 / 2.0 = 20 as the torus's first two sizes.
		drawTorus(40);
	}

	protected void drawTorus(int r) {
		// toroidal volume
		Torus torus = Torus.newInstance(r, r / 2.0f, 30);
		ArrayList<Quad> quads = torus.getVertices();

		Vector3f dir = new Vector3f(0, 0, 1);

		float[] jArray = grid.getjArray();

		for (int x = 0; x < grid.getSize(); x++) {
			for (int y = 0; y < grid.getSize(); y++) {
				// One ray per grid column, starting at z = -100 and pointing along +z through the
				// mesh.
				Point3f origin = grid.getPosition(x, y, -100);

				// find all intersections, add it to a list, keeping track of
				// which intersections are new
				ArrayList<Intersection> zList = new ArrayList<Intersection>();

				for (int q = 0; q < quads.size(); q++) {
					Point3f iPoint = RayQuad.getIntersection(origin, dir,
							quads.get(q));
					if (iPoint != null) {
						Point3f p1 = new Point3f(origin);
						//replace the z value with the intersection point
						p1.z = iPoint.z;
						//get the indices, we only care about the z index
						int z = grid.getIndex(p1)[2];
						Intersection intersection = new Intersection();
						intersection.point = new int[] { x, y, z};
						intersection.quad = quads.get(q).getVerticesAsArray();

						if (!zList.contains(intersection)) {
							zList.add(intersection);
						}

					}
				}

				// PAIR AND FILL
				if (zList.size() % 2 == 0) {
					Collections.sort(zList);
					
					// Consecutive sorted hits form entry/exit pairs: (0,1), (2,3) and so on bound
					// the inside spans, filled with ends included.
					for (int i = 0; i < zList.size() - 1; i += 2) {
						Intersection i1 = zList.get(i);
						Intersection i2 = zList.get(i+1);
						
						int z1 = i1.point[2];
						int z2 = i2.point[2];
						
						for (int z = z1; z <= z2; z++) {
							int index = grid.getLinearIndex(x, y, z);
							
							// Negative indices from getLinearIndex are skipped; the rest are
							// marked with 1.
							if (index >= 0) {

								jArray[index] = 1;

							}
						}

					}
				}
			}
		}
	}
}
