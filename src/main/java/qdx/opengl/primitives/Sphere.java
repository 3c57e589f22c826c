package qdx.opengl.primitives;

import java.util.ArrayList;

import javax.vecmath.Point3f;

import qdx.opengl.shapes.Quad;

/**
 * A closed sphere mesh centred on the origin, made of quads between its lines of latitude and
 * longitude. The quads at the poles have two equal vertices.
 */
public class Sphere {
	private ArrayList<Quad> quads = new ArrayList<Quad>();

	/** Builds a sphere with the given number of steps from pole to pole and around the z axis. */
	public static Sphere newInstance(float radius, int segments) {
		Sphere sphere = new Sphere();
		// segments * segments quads in all, so 30 gives 900. The rows reach i = segments, the
		// south pole at theta = PI. Zero segments gives an empty mesh.
		for (int i = 0; i < segments; i++) {
			for (int j = 0; j < segments; j++) {
				sphere.quads.add(new Quad(point(radius, i, j, segments),
						point(radius, i + 1, j, segments),
						point(radius, i + 1, j + 1, segments),
						point(radius, i, j + 1, segments)));
			}
		}
		return sphere;
	}

	/** A new point at latitude step i and longitude step j; j wraps so the last quads close the seam. */
	private static Point3f point(float radius, int i, int j, int segments) {
		// theta is measured from +z: i = 0 is the north pole (0, 0, radius).
		double theta = Math.PI * i / segments;
		// j = segments wraps to 0, so the seam quads use exactly the first column's points.
		double phi = 2 * Math.PI * (j % segments) / segments;
		return new Point3f((float) (radius * Math.sin(theta) * Math.cos(phi)),
				(float) (radius * Math.sin(theta) * Math.sin(phi)),
				(float) (radius * Math.cos(theta)));
	}

	public ArrayList<Quad> getVertices() {
		return quads;
	}
}
