// Stand-in for WorldEdit: reads and writes a world, keeping each changed block's first state.
package com.sk89q.worldedit;

import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.patterns.Pattern;

import java.util.LinkedHashMap;
import java.util.Map;

public class EditSession {
	private final LocalWorld world;
	private final int maxBlocks;
	private final Map<BlockVector, BaseBlock> original = new LinkedHashMap<BlockVector, BaseBlock>();

	/**
	 * maxBlocks -1 sets no limit on the changed blocks.
	 */
	public EditSession(LocalWorld world, int maxBlocks) {
		this.world = world;
		this.maxBlocks = maxBlocks;
	}

	public LocalWorld getWorld() {
		return world;
	}

	public BaseBlock getBlock(Vector pt) {
		return world.getBlock(pt);
	}

	public BaseBlock rawGetBlock(Vector pt) {
		return world.getBlock(pt);
	}

	public int getBlockType(Vector pt) {
		return world.getBlock(pt).getType();
	}

	public boolean setBlock(Vector pt, BaseBlock block) throws MaxChangedBlocksException {
		if (maxBlocks != -1 && original.size() >= maxBlocks) {
			throw new MaxChangedBlocksException("Max blocks changed in an operation reached (" + maxBlocks + ").");
		}
		return smartSetBlock(pt, block);
	}

	public boolean setBlock(Vector pt, Pattern pattern) throws MaxChangedBlocksException {
		return setBlock(pt, pattern.next(pt));
	}

	/**
	 * Writes go straight to the world here; WorldEdit's session can also queue changes for later
	 * and undo them, which this stub cannot.
	 */
	public boolean smartSetBlock(Vector pt, BaseBlock block) {
		BaseBlock before = world.getBlock(pt);
		if (before.equals(block) || !world.setBlock(pt, block)) {
			return false;
		}
		rememberChange(pt, before, block);
		return true;
	}

	public void rememberChange(Vector pt, BaseBlock before, BaseBlock after) {
		original.putIfAbsent(pt.toBlockVector(), before);
	}
}
