package qdx.opengl.intersections;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import qdx.opengl.shapes.Quad;

/**
 * Ray and quad intersection. The quad is split into two triangles along its first diagonal.
 */
public class RayQuad {

	/**
	 * The point where the ray from origin along dir meets the quad, or null if it misses or the quad
	 * lies behind the origin. Hits on an edge count.
	 */
	public static Point3f getIntersection(Point3f origin, Vector3f dir, Quad quad) {
		Point3f[] v = quad.getVertices();
		// The triangles are v0 v1 v2 and v0 v2 v3, so a hit on their shared diagonal comes from
		// the first.
		Point3f hit = getIntersection(origin, dir, v[0], v[1], v[2]);
		return hit != null ? hit : getIntersection(origin, dir, v[0], v[2], v[3]);
	}

	/** Moller-Trumbore: solves origin + t dir = a + s (b - a) + r (c - a) for t, s and r. */
	private static Point3f getIntersection(Point3f origin, Vector3f dir, Point3f a, Point3f b, Point3f c) {
		Vector3f e1 = new Vector3f();
		e1.sub(b, a);
		Vector3f e2 = new Vector3f();
		e2.sub(c, a);
		Vector3f p = new Vector3f();
		p.cross(dir, e2);
		float det = e1.dot(p);
		// Zero when the ray runs parallel to the triangle's plane or the triangle is degenerate,
		// as at the sphere's poles.
		if (det == 0) {
			return null;
		}
		Vector3f toOrigin = new Vector3f();
		toOrigin.sub(origin, a);
		float s = toOrigin.dot(p) / det;
		Vector3f q = new Vector3f();
		q.cross(toOrigin, e1);
		float r = dir.dot(q) / det;
		float t = e2.dot(q) / det;
		// The bounds are inclusive, so edges count and t = 0, a point on the quad itself, counts
		// too.
		if (s < 0 || r < 0 || s + r > 1 || t < 0) {
			return null;
		}
		// The hit is origin + t * dir.
		Point3f hit = new Point3f(dir);
		hit.scaleAdd(t, origin);
		return hit;
	}
}
