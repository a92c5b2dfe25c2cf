// Stand-in for the Bukkit host: one flat world kept in memory, chunk by chunk.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
	private final String name;
	private final Map<Long, Chunk> chunks = new HashMap<Long, Chunk>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Block getBlockAt(int x, int y, int z) {
		return new Block(this, x, y, z);
	}

	/**
	 * Gives the same Chunk for the same coordinates, made with flat terrain on first use.
	 */
	public Chunk getChunkAt(int cx, int cz) {
		long key = ((long) cx << 32) ^ (cz & 0xffffffffL);
		Chunk c = chunks.get(key);
		if (c == null) {
			c = new Chunk();
			chunks.put(key, c);
		}
		return c;
	}

	public boolean regenerateChunk(int cx, int cz) {
		getChunkAt(cx, cz).generate();
		return true;
	}
}
