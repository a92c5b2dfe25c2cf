// Stand-in for the Bukkit host: a live view of one block of the world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;

public class Block {
	private final World world;
	private final int x, y, z;

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	public World getWorld() {
		return world;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	private Chunk chunk() {
		return world.getChunkAt(x >> 4, z >> 4);
	}

	/**
	 * Air outside the world's height.
	 */
	public int getTypeId() {
		return y < 0 || y > 255 ? 0 : chunk().getTypeId(x & 15, y, z & 15);
	}

	public byte getData() {
		return y < 0 || y > 255 ? 0 : chunk().getData(x & 15, y, z & 15);
	}

	/**
	 * The applyPhysics argument is ignored in this stub, unlike Bukkit, where true gives
	 * neighbouring blocks physics updates.
	 */
	public boolean setTypeIdAndData(int type, byte data, boolean applyPhysics) {
		if (y < 0 || y > 255) {
			return false;
		}
		chunk().set(x & 15, y, z & 15, type, data);
		return true;
	}
}
