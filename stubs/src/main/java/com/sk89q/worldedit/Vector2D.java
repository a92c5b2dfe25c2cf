// Stand-in for WorldEdit: a pair of x and z, here the coordinates of a chunk.
package com.sk89q.worldedit;

public class Vector2D {
	private final int x, z;

	public Vector2D(int x, int z) {
		this.x = x;
		this.z = z;
	}

	public int getBlockX() {
		return x;
	}

	public int getBlockZ() {
		return z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector2D && ((Vector2D) o).x == x && ((Vector2D) o).z == z;
	}

	@Override
	public int hashCode() {
		return x * 31 + z;
	}
}
