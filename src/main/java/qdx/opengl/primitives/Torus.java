package qdx.opengl.primitives;

import java.util.ArrayList;

import javax.vecmath.Point3f;

import qdx.opengl.shapes.Quad;

/**
 * A closed torus mesh centred on the origin, its ring around the z axis, made of quads.
 */
public class Torus {
	private ArrayList<Quad> quads = new ArrayList<Quad>();

	/**
	 * Builds a torus whose tube of the minor radius runs around a circle of the major radius, with
	 * the given number of steps around the ring and around the tube.
	 */
	public static Torus newInstance(float majorRadius, float minorRadius, int segments) {
		Torus torus = new Torus();
		// segments * segments quads, the same number of steps around the ring and around the tube.
		for (int i = 0; i < segments; i++) {
			for (int j = 0; j < segments; j++) {
				torus.quads.add(new Quad(point(majorRadius, minorRadius, i, j, segments),
						point(majorRadius, minorRadius, i + 1, j, segments),
						point(majorRadius, minorRadius, i + 1, j + 1, segments),
						point(majorRadius, minorRadius, i, j + 1, segments)));
			}
		}
		return torus;
	}

	/** A new point at ring step i and tube step j; both wrap so the mesh closes. */
	private static Point3f point(float majorRadius, float minorRadius, int i, int j, int segments) {
		// i = segments gives the same angle as i = 0, so the last ring of quads meets the first
		// with no gap.
		double u = 2 * Math.PI * (i % segments) / segments;
		double v = 2 * Math.PI * (j % segments) / segments;
		// Distance from the z axis: v = 0 is the outer equator and v = PI the inner one, so major
		// 3 and minor 1 span 2 to 4.
		double r = majorRadius + minorRadius * Math.cos(v);
		return new Point3f((float) (r * Math.cos(u)), (float) (r * Math.sin(u)),
				(float) (minorRadius * Math.sin(v)));
	}

	public ArrayList<Quad> getVertices() {
		return quads;
	}
}
