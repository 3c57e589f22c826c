package qdx.render.cameras;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RenderCameraTest {

	/** 90 degrees about x and about y, then a move by (1, 2, 3), as glRotated and glTranslatef give it. */
	@Test
	public void viewMatrixRotatesXThenYThenTranslates() {
		RenderCamera camera = new RenderCamera();
		camera.getViewRotation()[0] = 90;
		camera.getViewRotation()[1] = 90;
		camera.getViewTranslation()[0] = 1;
		camera.getViewTranslation()[1] = 2;
		camera.getViewTranslation()[2] = 3;
		// The expected rows are Rx(-90) times Ry(-90), and the fourth column is -R (1, 2, 3).
		assertArrayEquals(new float[] { 0, 0, -1, 3, 1, 0, 0, -1, 0, -1, 0, 2 }, camera.getViewMatrix(), 1e-6f);
	}
}
