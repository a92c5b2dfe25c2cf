// Stand-in for WorldEdit: a box between two corners in a Bukkit world.
package com.sk89q.worldedit.bukkit.selections;

import com.sk89q.worldedit.Vector;

import org.bukkit.Location;
import org.bukkit.World;

public class CuboidSelection {
	private final World world;
	private final Vector min, max;

	public CuboidSelection(World world, Vector pt1, Vector pt2) {
		this.world = world;
		min = new Vector(Math.min(pt1.getBlockX(), pt2.getBlockX()), Math.min(pt1.getBlockY(), pt2.getBlockY()), Math.min(pt1.getBlockZ(), pt2.getBlockZ()));
		max = new Vector(Math.max(pt1.getBlockX(), pt2.getBlockX()), Math.max(pt1.getBlockY(), pt2.getBlockY()), Math.max(pt1.getBlockZ(), pt2.getBlockZ()));
	}

	public World getWorld() {
		return world;
	}

	public Vector getNativeMinimumPoint() {
		return min;
	}

	public Vector getNativeMaximumPoint() {
		return max;
	}

	public Location getMinimumPoint() {
		return new Location(world, min.getBlockX(), min.getBlockY(), min.getBlockZ());
	}

	public Location getMaximumPoint() {
		return new Location(world, max.getBlockX(), max.getBlockY(), max.getBlockZ());
	}
}
