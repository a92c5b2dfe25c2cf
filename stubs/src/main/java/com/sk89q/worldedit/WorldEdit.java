// Stand-in for WorldEdit: the sessions per player and the parsing of blocks.
package com.sk89q.worldedit;

import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.patterns.Pattern;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WorldEdit {
	private static final WorldEdit instance = new WorldEdit();
	private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();
	static {
		// Only these eleven names are known here; WorldEdit knows every block's names, so other
		// blocks must be given here as numbers.
		String[] names = {"air", "stone", "grass", "dirt", "cobblestone", "bedrock", "water", "lava", "sand", "glass", "wool"};
		int[] ids = {0, 1, 2, 3, 4, 7, 8, 10, 12, 20, 35};
		for (int i = 0; i < names.length; i++) {
			NAMES.put(names[i], ids[i]);
		}
	}
	private final Map<String, LocalSession> sessions = new HashMap<String, LocalSession>();

	public static WorldEdit getInstance() {
		return instance;
	}

	public LocalSession getSession(LocalPlayer player) {
		return getSession(player.getName());
	}

	public LocalSession getSession(String name) {
		return sessions.computeIfAbsent(name.toLowerCase(), k -> new LocalSession());
	}

	public Pattern getBlockPattern(LocalPlayer player, String arg) throws UnknownItemException, DisallowedItemException {
		final BaseBlock block = getBlock(arg, false);
		// One fixed block for every position here; WorldEdit also parses mixes such as weighted
		// lists.
		return pos -> block;
	}

	public Set<BaseBlock> getBlocks(LocalPlayer player, String list, boolean allAllowed, boolean allowNoData) throws DisallowedItemException, UnknownItemException {
		Set<BaseBlock> blocks = new LinkedHashSet<BaseBlock>();
		for (String arg : list.split(",")) {
			blocks.add(getBlock(arg, allowNoData));
		}
		return blocks;
	}

	/**
	 * id[:data] or a block name; without data, -1 (any) when allowNoData is true, else 0.
	 */
	private BaseBlock getBlock(String arg, boolean allowNoData) throws UnknownItemException {
		String[] parts = arg.toLowerCase().split(":", -1);
		try {
			Integer id = NAMES.get(parts[0]);
			if (id == null) {
				id = Integer.parseInt(parts[0]);
			}
			int data = parts.length > 1 ? Integer.parseInt(parts[1]) : allowNoData ? -1 : 0;
			if (parts.length > 2 || id < 0 || id > 255 || data < -1 || data > 15 || (parts.length > 1 && data < 0)) {
				throw new UnknownItemException("Unknown block type: " + arg);
			}
			return new BaseBlock(id, data);
		} catch (NumberFormatException e) {
			throw new UnknownItemException("Unknown block type: " + arg);
		}
	}
}
