package me.solrilin.safeedit.save;

import java.io.Serializable;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;

/**
 * The world name, position, type id and data of one block, in a form that can be written to an
 * undo file and placed back later.
 */
public class TotallySerializableBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	private String world;
	private int x;
	private int y;
	private int z;
	private int type;
	private byte data;

	public TotallySerializableBlock(Block block) {
		world = block.getWorld().getName();
		x = block.getX();
		y = block.getY();
		z = block.getZ();
		type = block.getTypeId();
		data = block.getData();
	}

	public void convertToBlock() {
		Bukkit.getWorld(world).getBlockAt(x, y, z).setTypeIdAndData(type, data, false);
	}
}
