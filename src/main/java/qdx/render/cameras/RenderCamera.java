package qdx.render.cameras;

/**
 * A view given by a rotation in degrees about x and y and a translation, as the volume viewers
 * edit them with the mouse.
 */
public class RenderCamera {
	private float[] viewRotation = new float[3];
	private float[] viewTranslation = new float[] { 0, 0, -3.5f };

	/**
	 * Both arrays are returned live, so edits through the getters change the next matrix.
	 */
	public float[] getViewRotation() {
		return viewRotation;
	}

	public float[] getViewTranslation() {
		return viewTranslation;
	}

	/**
	 * The row-major 3x4 matrix that rotates by -rx about x, then by -ry about y, then translates by
	 * -translation, as glRotated and glTranslatef build it.
	 */
	public float[] getViewMatrix() {
		double a = Math.toRadians(-viewRotation[0]);
		double b = Math.toRadians(-viewRotation[1]);
		float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
		float cb = (float) Math.cos(b), sb = (float) Math.sin(b);
		// The rows of Rx(a) times Ry(b); the fourth column is filled in below.
		float[] m = new float[] { cb, 0, sb, 0, sa * sb, ca, -sa * cb, 0, -ca * sb, sa, ca * cb, 0 };
		for (int row = 0; row < 3; row++) {
			int i = row * 4;
			// The fourth column is -R t, so the matrix maps p to R (p - t).
			m[i + 3] = -(m[i] * viewTranslation[0] + m[i + 1] * viewTranslation[1] + m[i + 2] * viewTranslation[2]);
		}
		return m;
	}
}
