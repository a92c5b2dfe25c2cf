// Stand-in for WorldEdit: the box between two corners, both included.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.Vector2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CuboidRegion implements Region {
	private final LocalWorld world;
	private final BlockVector min, max;

	public CuboidRegion(LocalWorld world, Vector pos1, Vector pos2) {
		this.world = world;
		min = new BlockVector(Math.min(pos1.getBlockX(), pos2.getBlockX()), Math.min(pos1.getBlockY(), pos2.getBlockY()), Math.min(pos1.getBlockZ(), pos2.getBlockZ()));
		max = new BlockVector(Math.max(pos1.getBlockX(), pos2.getBlockX()), Math.max(pos1.getBlockY(), pos2.getBlockY()), Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
	}

	public Vector getMinimumPoint() {
		return min;
	}

	public Vector getMaximumPoint() {
		return max;
	}

	public LocalWorld getWorld() {
		return world;
	}

	public Set<Vector2D> getChunks() {
		Set<Vector2D> chunks = new LinkedHashSet<Vector2D>();
		for (int cx = min.getBlockX() >> 4; cx <= max.getBlockX() >> 4; cx++) {
			for (int cz = min.getBlockZ() >> 4; cz <= max.getBlockZ() >> 4; cz++) {
				chunks.add(new Vector2D(cx, cz));
			}
		}
		return chunks;
	}

	public boolean contains(Vector pt) {
		return pt.getBlockX() >= min.getBlockX() && pt.getBlockX() <= max.getBlockX()
				&& pt.getBlockY() >= min.getBlockY() && pt.getBlockY() <= max.getBlockY()
				&& pt.getBlockZ() >= min.getBlockZ() && pt.getBlockZ() <= max.getBlockZ();
	}

	@Override
	public CuboidRegion clone() {
		return new CuboidRegion(world, min, max);
	}

	/**
	 * Builds the full list of points before iterating; WorldEdit's region yields them one at a
	 * time without holding them all.
	 */
	public Iterator<BlockVector> iterator() {
		List<BlockVector> points = new ArrayList<BlockVector>();
		for (int x = min.getBlockX(); x <= max.getBlockX(); x++) {
			for (int y = min.getBlockY(); y <= max.getBlockY(); y++) {
				for (int z = min.getBlockZ(); z <= max.getBlockZ(); z++) {
					points.add(new BlockVector(x, y, z));
				}
			}
		}
		return points.iterator();
	}
}
