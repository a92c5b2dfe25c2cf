// Stand-in for WorldEdit: a copied box of blocks and its offset from where it was copied.
package com.sk89q.worldedit;

import com.sk89q.worldedit.blocks.BaseBlock;

public class CuboidClipboard {
	private final Vector size, origin, offset;
	private final BaseBlock[][][] blocks;

	public CuboidClipboard(Vector size, Vector origin, Vector offset) {
		this.size = size;
		this.origin = origin;
		this.offset = offset;
		blocks = new BaseBlock[size.getBlockX()][size.getBlockY()][size.getBlockZ()];
	}

	/**
	 * Reads the box of this size at the origin.
	 */
	public void copy(EditSession editSession) {
		for (int x = 0; x < size.getBlockX(); x++) {
			for (int y = 0; y < size.getBlockY(); y++) {
				for (int z = 0; z < size.getBlockZ(); z++) {
					blocks[x][y][z] = editSession.getBlock(origin.add(x, y, z));
				}
			}
		}
	}

	public Vector getSize() {
		return size;
	}

	public Vector getOffset() {
		return offset;
	}

	public BaseBlock getPoint(Vector pos) throws ArrayIndexOutOfBoundsException {
		return blocks[pos.getBlockX()][pos.getBlockY()][pos.getBlockZ()];
	}
}
