package qdx.render.grid;

import javax.vecmath.Point3f;

import qdx.bounds.Bounds3d;

/**
 * A size x size x size grid of cells over a box, holding an emission (j) and an absorption (k)
 * value per cell, flattened with x fastest.
 */
public class RenderGrid {
	private Bounds3d bounds;
	private int size;
	private float[] jArray;
	private float[] kArray;

	public RenderGrid(Bounds3d bounds, int size) {
		this.bounds = bounds;
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Holds size^3 values, stored as given with no copy.
	 */
	public float[] getjArray() {
		return jArray;
	}

	public void setjArray(float[] jArray) {
		this.jArray = jArray;
	}

	public float[] getkArray() {
		return kArray;
	}

	public void setkArray(float[] kArray) {
		this.kArray = kArray;
	}

	/** The world point at the centre of cell (x, y, z). Indices outside the grid extend it evenly. */
	public Point3f getPosition(int x, int y, int z) {
		// Example: bounds -1..1 and size 4 give cells 0.5 wide, so x = 0 is centred at -0.75.
		return new Point3f(bounds.minX + (x + 0.5f) * (bounds.maxX - bounds.minX) / size,
				bounds.minY + (y + 0.5f) * (bounds.maxY - bounds.minY) / size,
				bounds.minZ + (z + 0.5f) * (bounds.maxZ - bounds.minZ) / size);
	}

	/** The indices {x, y, z} of the cell that holds the point; a point outside gives indices outside. */
	public int[] getIndex(Point3f p) {
		// floor rather than a cast, so a point just below min gives -1, not 0; a point exactly on
		// max gives size.
		return new int[] { (int) Math.floor((p.x - bounds.minX) * size / (bounds.maxX - bounds.minX)),
				(int) Math.floor((p.y - bounds.minY) * size / (bounds.maxY - bounds.minY)),
				(int) Math.floor((p.z - bounds.minZ) * size / (bounds.maxZ - bounds.minZ)) };
	}

	/** z * size * size + y * size + x, or -1 when a coordinate lies outside the grid. */
	public int getLinearIndex(int x, int y, int z) {
		// Also rejects the index equal to size that getIndex gives on the max face.
		if (x < 0 || y < 0 || z < 0 || x >= size || y >= size || z >= size) {
			return -1;
		}
		// Example: size 100 and (1, 2, 3) give 30201. The product stays within int only while size
		// is at most 1290.
		return z * size * size + y * size + x;
	}
}
