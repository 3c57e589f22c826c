/*
 * Builds a voxel grid on the CPU, ray-casts it through an OpenCL renderer and shows the result in
 * a Swing window through an OpenGL pixel buffer. run first fills the grid: initialize allocates
 * the arrays, and loadData marks the voxels inside a shifted sphere mesh column by column. It then
 * opens the frame, and from there the GL callbacks drive everything: init and reshape create the
 * pixel buffer and its matching OpenCL buffer, and each display runs render, which refreshes the
 * view matrix, runs renderer then normalizer, and moves the pixels into the buffer for
 * glDrawPixels. Mouse handlers change the shared viewRotation and viewTranslation arrays and
 * request a repaint.
 */
package qdx.opencl.old;

import java.awt.BorderLayout;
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

import qdx.opengl.Utilities;
import qdx.opengl.intersections.RayQuad;
import qdx.opengl.primitives.Sphere;
import qdx.opengl.shapes.Quad;

public class Test5 implements GLEventListener {
RenderCL renderer = new RenderCL();
NormalizeCL normalizer = new NormalizeCL();
private float opacity = 0;
/**
 * When false, OpenCL writes into its own buffer and render copies it into the mapped pixel buffer
 * each frame; when true the pixel buffer itself is shared with OpenCL and only acquired and
 * released around the normalizer.
 */
private static boolean GL_INTEROP = false;
private boolean initialized = false;
private GLJPanel glComponent;
/**
 * Zero means no buffer exists: display draws nothing, and initPBO and dispose release the GL/CL
 * pair only when it is nonzero.
 */
private int pbo = 0;
/**
 * Overwritten by reshape with the panel size; the pixel buffer, the OpenCL buffer and the output
 * array are all sized from these two values.
 */
private int imageWidth = 512, imageHeight = 512;
private cl_mem pboMem;
private int gridWidth = 100;
private int gridHeight = 100;
private int gridDepth = 100;
/**
 * Flattened grid of gridWidth*gridHeight*gridDepth = 1,000,000 cells, addressed through getIndex.
 */
private float[] jArray;
private float[] kArray;
private float[] output;

/**
 * Per-axis rotation in degrees, changed by mouse drags and read by updateMatrix.
 */
float[] viewRotation = new float[3];
/**
 * Starts the view 3.5 units back along z; the mouse wheel changes the third entry.
 */
float[] viewTranslation = new float[] {0,0,-3.5f};

/**
 * Three rows of four floats, rewritten in place by updateMatrix; the same array is passed to the
 * renderer in initialize, so it must be refilled, not replaced.
 */
float[] invViewMatrix = new float[12];

@Override
public void dispose(GLAutoDrawable drawable) {
System.out.println("dispose() called");
// reshape makes a new pair through initPBO if the panel is shown again.
if(pbo != 0){
  CL.clReleaseMemObject(pboMem);
  drawable.getGL().glDeleteBuffers(1, new int[] {pbo}, 0);
  pbo = 0;
}
}


/**
 * The arrays must exist before loadData, which writes into jArray; the renderer receives the
 * filled arrays and grid sizes afterwards.
 */
private void initialize(){
  jArray = new float[gridWidth*gridHeight*gridDepth];
  kArray = new float[gridWidth*gridHeight*gridDepth];

  // LOAD DATA
  loadData();

  renderer.initialize();
  normalizer.initialize();
  renderer.setJArray(jArray);
  renderer.setKArray(kArray);
  renderer.setViewMatrix(invViewMatrix);
  renderer.setGridWidth(gridWidth);
  renderer.setGridHeight(gridHeight);
  renderer.setGridDepth(gridDepth);
}

/**
 * Builds the grid data first, then the GL panel; the GL callbacks (init, reshape, display) run
 * only once the frame is visible.
 */
public void run(){
// OPENCL STUFF
  initialize();

// GL STUFF
  glComponent = new GLJPanel();
  glComponent.addGLEventListener(this);

  initInteraction();

  JFrame frame = new JFrame("Render Test");
  // Closing the window ends the whole program through runExit.
  frame.addWindowListener(new WindowAdapter(){
  public void windowClosing(WindowEvent e) {
  runExit();
  }
  });

  frame.setLayout(new BorderLayout());
  glComponent.setPreferredSize(new Dimension(imageWidth, imageHeight));
  frame.add(glComponent, BorderLayout.CENTER);
  frame.pack();
  frame.setVisible(true);
}

public static void main(String[] args){
  new Test5().run();
}


/**
 * Adds 0.5 to jArray for every voxel in a cube of side r around the grid centre, inclusive on both
 * ends. Example: r = 10 on a 100-cell axis gives 45..55, so 11 voxels per axis and 1331 in all.
 */
private void drawCube(int dx, int dy, int r){
  int sX = gridWidth/2 - r/2;
  int eX = gridWidth/2 + r/2;

  int sY = gridHeight/2 - r/2;
  int eY = gridHeight/2 + r/2;

  int sZ = gridDepth/2 - r/2;
  int eZ = gridDepth/2 + r/2;

  int cX = gridWidth/2;
  int cY = gridHeight/2;
  int cZ = gridDepth/2;

  for(int x = sX; x <= eX; x++){
    for(int y = sY; y <= eY; y++){
      for(int z = sZ; z <= eZ; z++){

        int index = getIndex(x, y, z, gridWidth, gridHeight, gridDepth);
        // Indices outside the grid come back as -1 from getIndex and are skipped.
        if(index < jArray.length && index >= 0){
          float d = (float)Math.sqrt((cX-x)*(cX-x) + (cY-y)*(cY-y) + (cZ-z)*(cZ-z));

          float j = 0.5f;
          float k = 0.0f;

          jArray[index] += j;
          kArray[index] += k;

        }
      }
    }
  }
}

/**
 * x varies fastest, then y, then z. Example: (1, 2, 3) in a 100x100x100 grid gives 3*10000 + 2*100
 * + 1 = 30201; any coordinate outside 0..size-1 returns -1.
 */
public int getIndex(int x, int y, int z, int xSize, int ySize, int zSize){
  if(x >= 0 && y >= 0 && z >= 0 && x < xSize && y < ySize && z < zSize){
// row major order
    return z*(xSize*ySize) + y*xSize + x;
  }
return -1;
}

/* EVENT HANDLING */

private void initInteraction(){
  final Point previousPoint = new Point();
  glComponent.addMouseMotionListener(new MouseMotionListener(){
    public void mouseDragged(MouseEvent e){

      // dx and dy are previous minus current, so a drag to the right gives a negative dx.
      int dx = previousPoint.x - e.getX();
      int dy = previousPoint.y - e.getY();

      if(e.isAltDown()){

        // Alt-drag changes opacity by a ten-thousandth per pixel, clamped so it never drops below
        // zero.
        opacity = opacity + dx/10000.0f;
        if(opacity < 0){
          opacity = 0;
        }
      } else if(e.isControlDown()){
        // Ctrl-drag pans: 100 pixels of movement shift the view by one unit.
        viewTranslation[0] += dx/100f;
        viewTranslation[1] -= dy/100f;
      } else {
        // A plain drag rotates one degree per pixel, horizontal movement about y and vertical
        // about x.
        viewRotation[1] += dx;
        viewRotation[0] += dy;
      }

      previousPoint.setLocation(e.getX(), e.getY());
      glComponent.repaint();
    }

    // Keeps previousPoint current while hovering, so the first drag step is measured from the last
    // pointer position, not from a stale one.
    public void mouseMoved(MouseEvent e){
      previousPoint.setLocation(e.getX(), e.getY());
    }
  });

  glComponent.addMouseWheelListener(new MouseWheelListener(){
  public void mouseWheelMoved(MouseWheelEvent e){
  // Each wheel notch moves the view one unit along z.
  viewTranslation[2] += e.getWheelRotation();
  glComponent.repaint();
}
});
}



/** Called back immediately after the OpenGL context is initialized. Sets up the pixel buffer once. */
public void init(GLAutoDrawable drawable) {
  GL gl = drawable.getGL();
  // Turns off vsync so repaints are not held back to the display rate.
  gl.setSwapInterval(0);

  gl.glEnable(GL.GL_DEPTH_TEST);

  gl.glClearColor(0, 0f, 0f, 1);

  setupViewport(drawable);

  // Without the pixel buffer extension the dialog is shown on its own thread and the program then
  // exits; init itself carries on meanwhile.
  if(!gl.isExtensionAvailable("GL_ARB_pixel_buffer_object"))
new Thread(new Runnable() {
public void run() {
JOptionPane.showMessageDialog(null, "GL_ARB_pixel_buffer_object extension not available",
"Unavailable extension",
JOptionPane.OK_OPTION);
runExit();
}
}).start();
// The flag keeps a second init from making another pixel buffer; reshape recreates it on resize.
if(initialized) return;
initPBO(gl);
initialized = true;
}

void initPBO(GL gl){
// Releases the previous GL/CL pair first so a resize does not leave the old buffers allocated.
if(pbo != 0){
  CL.clReleaseMemObject(pboMem);
  gl.glDeleteBuffers(1, new int[] {pbo}, 0);
  pbo = 0;
}
// Create pixel buffer object
int[] pboArray = new int[1];
gl.glGenBuffers(1, pboArray, 0);
pbo = pboArray[0];

gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbo);
// Four bytes per RGBA pixel: 512*512*4 = 1,048,576 bytes at the start size. The data is only
// allocated here; render fills it.
gl.glBufferData(GL2.GL_PIXEL_UNPACK_BUFFER, imageWidth * imageHeight * 4, null, GL2.GL_STREAM_DRAW);
gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);

// Create OpenCL buffer for sharing with OpenGL
if(GL_INTEROP)
pboMem = CL.clCreateFromGLBuffer(normalizer.getContext(), CL.CL_MEM_WRITE_ONLY,
pbo, null);
else
pboMem = CL.clCreateBuffer(normalizer.getContext(), CL.CL_MEM_WRITE_ONLY, imageWidth*imageHeight*4,
null, null);
}

/** Sets the viewport to the drawable's size and an orthographic unit projection. */
private void setupViewport(GLAutoDrawable drawable){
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
public void display(GLAutoDrawable drawable) {
  if(!initialized) return;
  if(pbo == 0) return;

  GL2 gl = drawable.getGL().getGL2();
  // The new frame is computed and copied into the pixel buffer before the buffer is drawn below.
  render(gl);

  gl.glClear(GL.GL_COLOR_BUFFER_BIT);
  gl.glDisable(GL.GL_DEPTH_TEST);

  gl.glRasterPos2i(0, 0);
  gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbo);
  // With the pixel buffer bound, the last argument is a byte offset into it rather than a client
  // pointer, so the pixels come from the buffer render just filled.
  gl.glDrawPixels(imageWidth, imageHeight, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, 0);
  gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);
}

private void render(GL gl){
  updateMatrix(gl.getGL2());
  // A fresh float per pixel each frame, sized to the current image in case reshape changed it.
  output = new float[imageWidth*imageHeight];
  renderer.setImageWidth(imageWidth);
  renderer.setImageHeight(imageHeight);

  renderer.setOutputArray(output);

// ACTUAL RENDERING HAPPENS HERE
  renderer.run();

  // In shared mode OpenCL must acquire the GL buffer before the normalizer writes to it and
  // release it afterwards.
  if(GL_INTEROP)
  CL.clEnqueueAcquireGLObjects(normalizer.getCommandQueue(), 1, new cl_mem[] { pboMem }, 0, null, null);

  normalizer.setArray(output);
  normalizer.setImageWidth(imageWidth);
  normalizer.setImageHeight(imageHeight);
  normalizer.setPixelArray(pboMem);

// ACTUALL NORMALIZER NORMALIZATION HAPPENS HERE
  normalizer.run();

  if(GL_INTEROP)
  CL.clEnqueueReleaseGLObjects(normalizer.getCommandQueue(), 1, new cl_mem[] { pboMem }, 0, null, null);
  else{
    gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbo);
    // Maps the pixel buffer, copies the OpenCL result into it with a blocking read and unmaps it
    // again; the blocking flag makes the copy finish before unmapping, and the buffer must be
    // unmapped before display draws from it.
    Buffer buffer = gl.glMapBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, GL2.GL_WRITE_ONLY);
    CL.clEnqueueReadBuffer(normalizer.getCommandQueue(), pboMem, true, 0, 4*imageHeight*imageWidth,
    Pointer.to(buffer), 0, null, null);
    gl.glUnmapBuffer(GL2.GL_PIXEL_UNPACK_BUFFER);
  }

}

/**
 * Builds the view transform on the GL modelview stack and reads it back; push and pop leave the GL
 * matrix itself unchanged.
 */
private void updateMatrix(GL2 gl2){
  float[] modelView = new float[16];

  // set view matrix
  gl2.glMatrixMode(GL2.GL_MODELVIEW);
  gl2.glPushMatrix();
  gl2.glLoadIdentity();
  // Negated rotation and translation turn the camera position into the transform that moves the
  // scene.
  gl2.glRotated(-viewRotation[0], 1.0, 0.0, 0.0);
  gl2.glRotated(-viewRotation[1], 0.0, 1.0, 0.0);

  gl2.glTranslatef(-viewTranslation[0], -viewTranslation[1], -viewTranslation[2]);

  gl2.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelView, 0);
  gl2.glPopMatrix();

  // OpenGL returns the matrix column by column, so these picks store the top three rows in row
  // order; entries 3, 7 and 11 hold the translation column.
  invViewMatrix[0] = modelView[0]; invViewMatrix[1] = modelView[4]; invViewMatrix[2] = modelView[8]; invViewMatrix[3] = modelView[12];
  invViewMatrix[4] = modelView[1]; invViewMatrix[5] = modelView[5]; invViewMatrix[6] = modelView[9]; invViewMatrix[7] = modelView[13];
  invViewMatrix[8] = modelView[2]; invViewMatrix[9] = modelView[6]; invViewMatrix[10] = modelView[10]; invViewMatrix[11] = modelView[14];

}

/** Called back by the animator to indicate that the OpenGL viewport dimensions have changed. */
public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
  // New sizes take effect only together with the rebuilt buffers from initPBO below.
  imageWidth = width;
  imageHeight = height;

  initPBO(drawable.getGL());

  setupViewport(drawable);
}

/** Called back if the display is to be reconfigured. */
public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) { }

private void runExit(){
// EXIT ON A SEPARATE THREAD
  new Thread(new Runnable(){
  @Override
  public void run(){
    System.exit(0);
  }
}).start();
}

/**
* INTERSECTION
*
* a point where a ray hits a quad, together with the hit quad.
* Intersections are ordered and compared by their z value.
*
*/

class Intersection implements Comparable{
  /**
   * x, y and z of the hit, with z cut to a whole number in loadData.
   */
  public float[] point;
  public float[] quad;

  public int compareTo(Object o){
    Intersection io = (Intersection)o;
    // Sorts ascending by z, so a column's hits run front to back along the ray.
    if(io.point[2] < point[2]){
      return 1;
    }
    else if(io.point[2] > point[2]){
      return -1;
    }
    else {
      return 0;
    }
  }

@Override
public boolean equals(Object o){
    if(o instanceof Intersection == false){
      return false;
    }
    Intersection io = (Intersection)o;

    // Only z is compared, so zList.contains treats two hits at the same whole z as one and keeps
    // the first.
    if(point[2] != io.point[2]){
      return false;
    }
    return true;
  }
}



protected void loadData(){
  Utilities utils = new Utilities();

// spherical volume
  Sphere sphere = Sphere.newInstance(20, 30);
  ArrayList<Quad> quads = sphere.getVertices();
  for(int i = 0; i < quads.size(); i++){
    Quad quad = quads.get(i);
    Point3f[] vList = quad.getVertices();
    for(int j = 0; j < vList.length; j++){
      vList[j].x += 20f;
      vList[j].y += 20f;
      vList[j].z += 20f;
    }
  }

  Vector3f dir = new Vector3f(0,0,1);

  for(int x = 0; x < gridWidth; x ++){
    for(int y = 0; y < gridHeight; y ++){
      // One ray per (x, y) column, starting at z = -100 and pointing along +z through the whole
      // mesh.
      Point3f origin = new Point3f(x, y, -100);

// find all intersections, add it to a list, keeping track of which intersections are new
      ArrayList<Intersection> zList = new ArrayList<Intersection>();

      for(int q = 0; q < quads.size(); q ++){
        Point3f iPoint = RayQuad.getIntersection( origin, dir, quads.get(q));
        if(iPoint != null){
        Intersection intersection = new Intersection();
        // Truncating z makes hits that differ only in fraction compare equal, so they collapse
        // into one entry.
        intersection.point = new float[]{iPoint.x, iPoint.y, (int)iPoint.z};

        if(!zList.contains(intersection)){
          intersection.quad = quads.get(q).getVerticesAsArray();
          zList.add(intersection);
        }

        }
      }

// PAIR AND FILL
      if(zList.size() % 2 == 0){
        Collections.sort(zList);
        // Consecutive sorted hits form entry/exit pairs: hits (0,1), (2,3) and so on bound the
        // inside spans.
        for(int i = 0; i < zList.size()-1; i += 2){
          int z1 = (int)zList.get(i).point[2];
          int z2 = (int)zList.get(i+1).point[2];

          // A span whose two ends share the same z is skipped.
          if(z1 != z2){
          for(int z = z1; z <= z2; z++){

            int index = getIndex(x, y, z, gridWidth, gridHeight, gridDepth);

            // z values outside 0..gridDepth-1 give -1 from getIndex and are left out.
            if(index >= 0){

              float value = 0;

              int yes = 0;
              int no = 0;

              if(z == z1){

                // Counts how many of 20 random points in the two-unit box around the voxel lie
                // inside the mesh.
                for(int c = 0; c < 20; c++){
                  Point3f p = utils.getRandomPoint(x-1, y-1, z-1, x+1, y+1, z+1);
                  boolean inVolume = utils.isPointInVolume(p, quads);
                  if(inVolume){
                    yes ++;
                  } else {
                    no ++;
                  }
                }

                value = yes/(no+yes);
              } else if(z == z2){
                value = 0;
              } else{
                value = 0;
              }
              // Every voxel of a span, ends included, is marked with 1.
              jArray[index] = 1;
            }
          }
          }

        }
      }
    }
  }

}



}
