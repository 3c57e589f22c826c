package qdx.bounds;

/**
 * An axis-aligned box given by its least and greatest value on each axis.
 */
public class Bounds3d {
	public final float minX, maxX, minY, maxY, minZ, maxZ;

	/**
	 * RenderGrid divides by each max minus min, so no pair may be equal.
	 */
	public Bounds3d(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.minZ = minZ;
		this.maxZ = maxZ;
	}
}
