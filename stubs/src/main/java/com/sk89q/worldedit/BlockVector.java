// Stand-in for WorldEdit: a point on whole block coordinates.
package com.sk89q.worldedit;

public class BlockVector extends Vector {
	public BlockVector(int x, int y, int z) {
		super(x, y, z);
	}

	public BlockVector(Vector v) {
		super(v.getBlockX(), v.getBlockY(), v.getBlockZ());
	}
}
