// Stand-in for the Bukkit host: a 16x256x16 column of block ids and data.
package org.bukkit;

public class Chunk {
	private final short[] ids = new short[16 * 256 * 16];
	private final byte[] data = new byte[16 * 256 * 16];
	private boolean loaded = true;

	Chunk() {
		generate();
	}

	/**
	 * Flat terrain: bedrock at y 0, dirt at y 1 to 3, grass at y 4, air above.
	 */
	void generate() {
		for (int i = 0; i < ids.length; i++) {
			int y = i >> 8;
			ids[i] = (short) (y == 0 ? 7 : y <= 3 ? 3 : y == 4 ? 2 : 0);
			data[i] = 0;
		}
	}

	public boolean load() {
		loaded = true;
		return true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void unload() {
		loaded = false;
	}

	public int getTypeId(int bx, int y, int bz) {
		return ids[(y << 8) | (bz << 4) | bx];
	}

	public byte getData(int bx, int y, int bz) {
		return data[(y << 8) | (bz << 4) | bx];
	}

	public void set(int bx, int y, int bz, int id, byte d) {
		ids[(y << 8) | (bz << 4) | bx] = (short) id;
		data[(y << 8) | (bz << 4) | bx] = d;
	}
}
