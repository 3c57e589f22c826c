package qdx.opengl;

import java.util.ArrayList;
import java.util.Random;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import qdx.opengl.intersections.RayQuad;
import qdx.opengl.shapes.Quad;

/**
 * Sampling and inside tests for quad meshes.
 */
public class Utilities {
	private Random random = new Random();

	/** A uniformly random point in the box from (x1, y1, z1) to (x2, y2, z2). */
	public Point3f getRandomPoint(float x1, float y1, float z1, float x2, float y2, float z2) {
		// nextFloat lies in [0, 1), so the far corner itself is never returned.
		return new Point3f(x1 + random.nextFloat() * (x2 - x1), y1 + random.nextFloat() * (y2 - y1),
				z1 + random.nextFloat() * (z2 - z1));
	}

	/**
	 * True when the point lies inside the closed mesh: a ray from it crosses the quads an odd number
	 * of times. The ray runs askew to the axes so that it rarely meets an edge or a vertex.
	 */
	public boolean isPointInVolume(Point3f point, ArrayList<Quad> quads) {
		Vector3f dir = new Vector3f(0.31f, 0.17f, 1f);
		int hits = 0;
		for (Quad quad : quads) {
			if (RayQuad.getIntersection(point, dir, quad) != null) {
				hits++;
			}
		}
		// RayQuad keeps only hits at or beyond the point, so this counts crossings of one
		// half-line from it.
		return hits % 2 == 1;
	}
}
