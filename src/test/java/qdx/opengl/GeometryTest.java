/*
 * Checks RayQuad against a flat quad at z = 5, hitting, missing beside it and missing behind, and
 * the odd-crossings inside test on a sphere mesh of radius 20.
 */
package qdx.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import qdx.opengl.intersections.RayQuad;
import qdx.opengl.primitives.Sphere;
import qdx.opengl.shapes.Quad;

public class GeometryTest {

	@Test
	public void rayQuadHitsForwardAndMisses() {
		Quad quad = new Quad(new Point3f(0, 0, 5), new Point3f(2, 0, 5), new Point3f(2, 2, 5), new Point3f(0, 2, 5));
		Vector3f up = new Vector3f(0, 0, 1);
		// Going straight up from z = 0, the ray reaches the plane at t = 5, over the quad's lower
		// triangle.
		assertEquals(new Point3f(1.5f, 0.5f, 5), RayQuad.getIntersection(new Point3f(1.5f, 0.5f, 0), up, quad));
		// Beside the quad, and behind the origin.
		assertNull(RayQuad.getIntersection(new Point3f(3, 1, 0), up, quad));
		// From z = 6 the quad is behind, so t = -1 is rejected.
		assertNull(RayQuad.getIntersection(new Point3f(1, 1, 6), up, quad));
	}

	@Test
	public void pointInVolumeInsideAndOutsideSphere() {
		Utilities utilities = new Utilities();
		Sphere sphere = Sphere.newInstance(20, 30);
		// This point lies about 6.2 from the centre, well inside; (15, 15, 0) lies about 21.2
		// away, outside.
		assertTrue(utilities.isPointInVolume(new Point3f(3, -5, 2), sphere.getVertices()));
		assertFalse(utilities.isPointInVolume(new Point3f(15, 15, 0), sphere.getVertices()));
	}
}
