// Stand-in for WorldEdit: a selected part of a world.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.Vector2D;

import java.util.Set;

public interface Region extends Iterable<BlockVector> {
	Vector getMinimumPoint();

	Vector getMaximumPoint();

	LocalWorld getWorld();

	Set<Vector2D> getChunks();

	boolean contains(Vector pt);

	Region clone();
}
