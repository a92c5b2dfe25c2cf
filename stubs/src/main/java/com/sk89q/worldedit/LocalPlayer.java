// Stand-in for WorldEdit: a Bukkit player as WorldEdit sees it.
package com.sk89q.worldedit;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class LocalPlayer {
	private final Player player;

	public LocalPlayer(Player player) {
		this.player = player;
	}

	public String getName() {
		return player.getName();
	}

	public LocalWorld getWorld() {
		return new LocalWorld(player.getWorld());
	}

	/**
	 * The block the player stands in.
	 */
	public Vector getBlockIn() {
		Location l = player.getLocation();
		return new BlockVector(l.getBlockX(), l.getBlockY(), l.getBlockZ());
	}

	public void print(String message) {
		player.sendMessage(message);
	}
}
