package qdx.render.opencl.renderers.old;

import qdx.opencl.old.RenderCL;
import qdx.render.grid.RenderGrid;

/**
 * Renders a RenderGrid's j and k arrays through RenderCL. It sets RenderCL up on first use and
 * copies the arrays again only when it is handed another grid.
 */
public class GridRenderer {
	private RenderCL renderer = new RenderCL();
	private RenderGrid grid;
	private RenderGrid loadedGrid;

	public void setGrid(RenderGrid grid) {
		this.grid = grid;
	}

	/**
	 * Renders the grid with the row-major 3x4 view matrix into previous when it holds width * height
	 * floats, else into a new array, and returns that array.
	 */
	public float[] render(float[] viewMatrix, int width, int height, float[] previous) {
		// Grids are compared by reference, so new values in the same grid's arrays are not copied
		// again.
		if (grid != loadedGrid) {
			// loadedGrid is null only before the first grid is loaded, so initialize runs once.
			if (loadedGrid == null) {
				renderer.initialize();
			}
			// setGrid must be called before the first render.
			renderer.setJArray(grid.getjArray());
			renderer.setKArray(grid.getkArray());
			renderer.setGridWidth(grid.getSize());
			renderer.setGridHeight(grid.getSize());
			renderer.setGridDepth(grid.getSize());
			loadedGrid = grid;
		}
		// Reusing previous avoids a new array every frame while the size stays the same.
		float[] output = previous != null && previous.length == width * height ? previous : new float[width * height];
		renderer.setViewMatrix(viewMatrix);
		renderer.setImageWidth(width);
		renderer.setImageHeight(height);
		renderer.setOutputArray(output);
		renderer.run();
		return output;
	}
}
