package qdx.opengl.shapes;

import javax.vecmath.Point3f;

/**
 * A four-sided face of a mesh. Each quad owns its Point3f vertices, so moving them changes only
 * this quad.
 */
public class Quad {
	private Point3f[] vertices;

	public Quad(Point3f a, Point3f b, Point3f c, Point3f d) {
		// Keeps the given points, not copies; Sphere and Torus make new points for every quad, so
		// each quad owns its own.
		vertices = new Point3f[] { a, b, c, d };
	}

	/** The quad's own four vertices, in order around its edge. */
	public Point3f[] getVertices() {
		return vertices;
	}

	/** The x, y and z of the four vertices, 12 floats. */
	public float[] getVerticesAsArray() {
		float[] array = new float[12];
		for (int i = 0; i < 4; i++) {
			// Layout is x0 y0 z0 x1 y1 z1 and so on up to z3.
			array[i * 3] = vertices[i].x;
			array[i * 3 + 1] = vertices[i].y;
			array[i * 3 + 2] = vertices[i].z;
		}
		return array;
	}
}
