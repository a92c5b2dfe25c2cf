// Stand-in for WorldEdit: a Bukkit world, read and written through Bukkit.
package com.sk89q.worldedit;

import com.sk89q.worldedit.blocks.BaseBlock;

import org.bukkit.World;
import org.bukkit.block.Block;

public class LocalWorld {
	private final World world;

	public LocalWorld(World world) {
		this.world = world;
	}

	public String getName() {
		return world.getName();
	}

	public int getMaxY() {
		// Fixed here; WorldEdit's Bukkit world takes it from the world's own height.
		return 255;
	}

	public BaseBlock getBlock(Vector pt) {
		Block b = world.getBlockAt(pt.getBlockX(), pt.getBlockY(), pt.getBlockZ());
		return new BaseBlock(b.getTypeId(), b.getData());
	}

	/**
	 * False outside the world's height.
	 */
	public boolean setBlock(Vector pt, BaseBlock block) {
		if (pt.getBlockY() < 0 || pt.getBlockY() > getMaxY()) {
			return false;
		}
		return world.getBlockAt(pt.getBlockX(), pt.getBlockY(), pt.getBlockZ()).setTypeIdAndData(block.getType(), (byte) block.getData(), false);
	}
}
